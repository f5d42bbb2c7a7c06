/*
 * The call engine, owned by MainActivity: one-to-one audio and video calls over WebRTC, signalled
 * through the app's API and polled every 2 s from MainActivity.poll. It lays its own call screen
 * over every page in activity.callOverlayHost, registers the call with Telecom
 * (PriletroConnectionService), keeps CallService in the foreground while a call is live, ticks the
 * timer and heartbeat (CallTicker), restarts ICE when the connection drops (CallPeerObserver) and
 * falls back to the WebSocket audio relay (NativeAudioRelay, CallRelayListener) when no direct media
 * comes up. A per-chat probe, a data-channel-only connection to the chat peer, shows on the chat's
 * video button whether that member can be reached.
 *
 * Engine state is touched only on the main thread behind ui; network work runs on
 * activity.api.work and posts its result back. Delayed and asynchronous steps carry the State they
 * were made for and do nothing once it has ended or is no longer the current call or probe. The
 * static steps are the bodies that the helper Runnables and listeners (NativeCallsRunnable,
 * CallbackRunnable, DeferredCallRunnable and the rest) run by kind.
 *
 * Server API, under origin + "/api":
 *   POST /calls {peer_id, mode}           -> {call_id, ...}; 409 with a detail while either side is busy
 *   GET  /calls/{key}                     -> the call ({state, full_name, mode, ...}) and, while it rings for me, its offer
 *   GET  /calls/{key}/ice                 -> {ice_servers: [{urls, username, credential}]}
 *   POST /calls/{key}/signals             {type: offer|answer|candidate|decline|busy|hangup, sdp, candidate, restart}
 *   GET  /calls/signals?after=cursor      -> {signals: [{id, call_id, from, type, ...}], cursor}; a signal
 *                                            with "probe" is for the probe, "relay" and "cancel" come from the server
 *   POST /calls/{key}/relay {reason}      both sides move to the audio relay
 *   POST /calls/probe/{peer}              {probe, type, sdp, candidate}
 *   POST /calls/{key}/heartbeat           (CallTicker)
 */
package com.priletro.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

final class NativeCalls {
    /**
     * Receives the session description made by createOffer or createAnswer, as the success action
     * of a CallSdpObserver. It may throw any Exception, so a lambda can call anything inside it.
     */
    interface SDPDone { void accept(SessionDescription description) throws Exception; }

    /** One call, or the chat probe (isProbe). */
    static final class State {
        /**
         * key is the server call id, or a random UUID for a probe started here. An outgoing call
         * has no key until applyPreparedIce stores the one the server returned. peerName stays
         * empty until the offer, the open chat or a member lookup supplies it.
         */
        String key; long peer; String peerName = "";
        /**
         * ended is set once by close, and almost every delayed or asynchronous step checks it
         * before acting. ready means media connected for a call, and an open data channel for a
         * probe.
         */
        boolean video, isProbe, ended, ready, relaying, minimized, muted;
        volatile boolean heartbeatBusy;
        /** elapsedRealtime when media first connected; 0 while connecting. */
        long connectedAt;
        TextView status; PeerConnection pc; AudioTrack mic; NativeAudioRelay relay; Connection telecom;
        /** The caller's offer while an incoming call rings unanswered. */
        JSONObject incomingOffer;
        FrameLayout videoHost, miniHost; TextView miniLabel; SurfaceViewRenderer remote, local;
        float miniTouchX, miniTouchY; int miniStartX, miniStartY; boolean miniDragging;
        // Engine-only state.
        int generation, restarts;
        /**
         * remoteSet becomes true once a remote description is applied, after which candidates go
         * straight to the peer connection instead of the queue. fallbackScheduled keeps the relay
         * fallback timer to one per call. bluetooth records whether Telecom reported a Bluetooth
         * route.
         */
        boolean incoming, remoteSet, restarting, fallbackScheduled, cameraOff, bluetooth, previewDragging;
        /**
         * The signal type that ended the call; endPolledCall picks its message from it.
         */
        String remoteEnd = "";
        /** The remote offer or answer that applyRemoteDescription sets next, and the ICE servers of the call. */
        JSONObject remoteSdp, config;
        FrameLayout screen; LinearLayout controls; TextView title, muteLabel, speakerLabel;
        /**
         * Created by build and startCamera and released together by releaseMedia.
         */
        AudioSource audioSource; VideoSource videoSource; VideoTrack camera; CameraVideoCapturer capturer; SurfaceTextureHelper textures;
        DataChannel channel;
        float previewTouchX, previewTouchY, previewStartX, previewStartY;
    }

    /**
     * Static, so PeerConnectionFactory.initialize runs once per process even though each engine
     * creates its own factory and EGL context.
     */
    private static boolean initialized;

    final MainActivity activity;
    /**
     * Workers post their results here, which keeps every engine field on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /** The current call, never the probe; null when idle. */
    State call;
    State probe;
    /**
     * The chosen audio route; a call starts on the speaker only when it is a video call.
     */
    boolean speakerEnabled;
    /**
     * polling allows one signal fetch at a time. bluetoothAsked keeps the Bluetooth permission to
     * one request per engine. destroyed stops close from touching the chat, toasts or the button
     * after destroy.
     */
    boolean polling, bluetoothAsked, destroyed;
    /**
     * Read by fetchSignals on a worker thread, hence volatile; reset increments it so a fetch
     * started for the previous account is discarded.
     */
    volatile int session;
    /**
     * cursor is the signal position already handled, sent as after in the next poll. chatPeer is
     * the member whose chat is open. pendingPeer is the member to call once permissions are
     * granted, and 0 otherwise.
     */
    long cursor, chatPeer, pendingPeer;
    boolean pendingVideo;
    /**
     * A ringing call that waits for permissions before it is answered; permissionResult tells it
     * apart from a pending outgoing call.
     */
    State pendingAnswer;
    int generation;
    TextView videoButton;
    /** Signals for call keys not seen yet, and remote candidates waiting for the remote description, by key. */
    final Map<String, List<JSONObject>> early = new HashMap<>(), candidates = new HashMap<>();
    /**
     * Keys with an ICE server fetch in flight, so refreshIce starts at most one per key.
     */
    final Set<String> iceRefreshing = new HashSet<>();
    PeerConnectionFactory factory;
    EglBase egl;
    Ringtone ringtone;
    ToneGenerator ringback;

    /**
     * Registers the engine through a weak reference, which does not keep the engine or its
     * activity from being collected.
     */
    NativeCalls(MainActivity activity) {
        this.activity = activity;
        CallAction.engine = new WeakReference<>(this);
    }

    void diag(String message) { Log.i("PriletroCalls", message); }

    void start(long peer, boolean video) {
        // An existing call is brought back to full screen rather than replaced by a second one.
        if (call != null) { restore(); return; }
        if (peer <= 0) return;
        if (!activity.internetAvailable()) { activity.toast("You're offline. Connect to the internet to call."); return; }
        String[] need = missing(video);
        // The missing permissions are asked for with request code 73 (the same code answerCall
        // uses). permissionResult then calls start again with the remembered peer and mode.
        if (need.length > 0) {
            pendingPeer = peer; pendingVideo = video; pendingAnswer = null;
            activity.requestPermissions(need, 73);
            return;
        }
        State s = new State();
        s.peer = peer; s.video = video;
        // The name is known only when calling the member whose chat is open. Any other peer is
        // looked up on a worker and the title is filled in later.
        s.peerName = peer == activity.peerId ? activity.peerName : "";
        call = s;
        speakerEnabled = video;
        buildScreen(s, "Calling…");
        if (s.peerName.isEmpty()) activity.api.work.execute(new CallbackRunnable(this, s, s.title, 2));
        // The generation goes to the worker with the request. applyPreparedIce and
        // prepareCallFailed then ignore a reply once a newer call has taken this number's place.
        s.generation = ++generation;
        activity.api.work.execute(new DeferredCallRunnable(this, "Could not start the call.", s.generation, null, video, peer, null));
        // A step bound to s is posted for 20 s later. It carries s, so it can tell whether this
        // call has ended or been replaced by then.
        ui.postDelayed(new NativeCallsRunnable(this, s, 12), 20000);
        updateVideoButton();
    }

    void permissionResult(int[] granted) {
        // A denial, or an empty result array from a cancelled request, counts as not granted. For
        // example, {GRANTED, DENIED} gives ok false.
        boolean ok = granted.length > 0;
        for (int result : granted) ok &= result == PackageManager.PERMISSION_GRANTED;
        State answer = pendingAnswer; long peer = pendingPeer;
        // Both pending fields are cleared before acting, so a repeated result cannot answer or
        // start a call twice.
        pendingAnswer = null; pendingPeer = 0;
        if (answer != null) {
            // Denied: the call keeps ringing, so it can still be declined or answered again.
            if (ok) ui.post(new NativeCallsRunnable(this, answer, 15));
            else if (call == answer) activity.toast("Allow the microphone" + (answer.video ? " and camera" : "") + " to answer this call.");
        } else if (peer > 0) {
            // start checks the permissions again; having just been granted, they no longer stop
            // it.
            if (ok) start(peer, pendingVideo);
            else activity.toast("Allow the microphone" + (pendingVideo ? " and camera" : "") + " to make calls.");
        }
    }

    void bluetoothPermissionResult(int[] granted) {
        // Without the grant the route stays on the earpiece or the speaker.
        if (call != null) applyAudioRoute(speakerEnabled);
    }

    /**
     * Answers only the ringing current call with this key. An unknown key, an already answered
     * call, or no call does nothing.
     */
    void acceptIncoming(String key) {
        State s = call;
        if (s != null && key != null && key.equals(s.key) && s.incomingOffer != null) answerCall(this, s);
    }

    void openPending(String key, boolean answer) {
        if (key == null || key.isEmpty()) return;
        State s = call;
        // For the current call there is nothing to fetch: an empty object is passed, and
        // handlePendingOffer takes its matching-key branch, which never reads it.
        if (s != null && key.equals(s.key)) { handlePendingOffer(this, new JSONObject(), key, answer); return; }
        activity.api.work.execute(() -> fetchPending(key, answer));
    }

    /**
     * Worker: the call record goes back to the main thread with the key and the answer choice. Any
     * failure posts a failure step instead.
     */
    private void fetchPending(String key, boolean answer) {
        try {
            ui.post(new DeferredUpdateTask(this, activity.api.get("/calls/" + key), key, answer));
        } catch (Exception e) {
            ui.post(new NativeCallsActionRunnable(this, 3));
        }
    }

    /** The caller's offer arrived: ring, unless a call is already in progress, which answers busy. */
    State incomingCall(JSONObject offer) {
        String key = offer.optString("call_id");
        if (key.isEmpty()) return null;
        // While any call exists, a new offer is never taken up. A different key is answered busy
        // through a throwaway ended State that only carries the key, so the current call is
        // untouched. A repeat offer for the current key is ignored.
        if (call != null) {
            if (!key.equals(call.key)) { State busy = new State(); busy.key = key; busy.ended = true; signal(busy, MainActivity.obj("type", "busy")); }
            return null;
        }
        State s = new State();
        s.key = key; s.peer = offer.optLong("from"); s.incoming = true; s.incomingOffer = offer;
        s.video = "video".equals(offer.optString("mode"));
        s.peerName = offer.optString("full_name");
        call = s;
        speakerEnabled = s.video;
        buildScreen(s, s.video ? "Incoming video call" : "Incoming audio call");
        // The caller's name is fetched only when the offer carried none.
        if (s.peerName.isEmpty()) activity.api.work.execute(() -> fetchCaller(s, offer));
        PriletroConnectionService.add(this, s, true);
        ring();
        // A step bound to s is posted for 45 s later, while the call rings.
        ui.postDelayed(new NativeCallsRunnable(this, s, 5), 45000);
        // Candidates that reached dispatch before this offer were parked under its key. Now that
        // the key is the current call, replaying them routes them to candidate(), which queues
        // them until the remote description is set.
        List<JSONObject> queued = early.remove(key);
        if (queued != null) for (JSONObject m : queued) dispatch(m);
        return s;
    }

    /**
     * Worker: looks up the caller by member id. A failure leaves the title empty.
     */
    private void fetchCaller(State s, JSONObject offer) {
        try {
            ui.post(new MultiArgRunnable(this, s, offer, activity.api.get("/members/" + s.peer), s.title, 3));
        } catch (Exception ignored) {}
    }

    void end(boolean notifyRemote) {
        State s = call;
        if (s == null) return;
        // An outgoing call whose server key has not arrived has no signal to send.
        // applyPreparedIce later sends its hangup when the stale key comes back.
        if (notifyRemote && s.key != null) signal(s, MainActivity.obj("type", "hangup"));
        // A call still ringing here is closed as rejected; anything else is a local hangup.
        close(s, s.incomingOffer != null ? DisconnectCause.REJECTED : DisconnectCause.LOCAL, null);
    }

    void fail(State s, String message) {
        // A second failure, or one after close, does nothing.
        if (s == null || s.ended) return;
        // A probe ends without a hangup or a message.
        if (s.isProbe) { close(s, DisconnectCause.ERROR, null); return; }
        // The hangup and the message apply only to the current call. A State that is no longer
        // current is just closed.
        if (call == s && s.key != null) signal(s, MainActivity.obj("type", "hangup"));
        close(s, DisconnectCause.ERROR, call == s ? message : null);
    }

    void reset() {
        State s = call;
        if (s != null) {
            // Ends any call and probe and starts a new session. Any signal fetch still in flight
            // is dropped, the next poll starts from cursor 0, and no queued signal or ICE fetch
            // mark carries over.
            if (s.key != null) signal(s, MainActivity.obj("type", "hangup"));
            close(s, DisconnectCause.LOCAL, null);
        }
        closeProbe();
        session++;
        cursor = 0; pendingPeer = 0; pendingAnswer = null;
        early.clear(); candidates.clear(); iceRefreshing.clear();
    }

    void destroy() {
        // destroyed is set before reset, so the close it triggers stops after restoring audio. The
        // removeCallbacksAndMessages call at the end then drops every delayed step still waiting
        // on ui.
        destroyed = true;
        reset();
        stopTones();
        if (factory != null) { factory.dispose(); factory = null; }
        if (egl != null) { egl.release(); egl = null; }
        ui.removeCallbacksAndMessages(null);
    }

    /** Tears s down once: media, relay, Telecom and, for the current call, its service, views and audio mode. */
    void close(State s, int cause, String message) {
        if (s.ended) return;
        // ended is set before any teardown, so a close reached again from a listener during
        // teardown returns at the first check.
        s.ended = true;
        releaseMedia(s);
        if (s.relay != null) { s.relay.close(); s.relay = null; }
        if (s.key != null) { candidates.remove(s.key); early.remove(s.key); }
        // A probe has no Telecom connection, views or service, so after dropping its queues only
        // the button needs updating.
        if (s.isProbe) {
            if (probe == s) probe = null;
            updateVideoButton();
            return;
        }
        if (s.telecom != null) { s.telecom.setDisconnected(new DisconnectCause(cause)); s.telecom.destroy(); s.telecom = null; }
        // The renderers are released for any call State, even one that is no longer current.
        if (s.remote != null) s.remote.release();
        if (s.local != null) s.local.release();
        if (call != s) return;
        call = null;
        stopTones();
        CallService.stop(activity);
        if (s.key != null) CallAlerts.cancel(activity, s.key);
        activity.discardVideoCallMini(s);
        activity.clearOngoingCallBanner();
        activity.detachCallView(s.screen);
        restoreAudio();
        // After destroy, the chat, toast and button are not touched.
        if (destroyed) return;
        activity.showCallOnLockScreen(false);
        // The chat shows the finished call as a new entry.
        activity.lastCallRefresh = 0;
        // The chat is re-synced at once only when one is open; activity.peerId above 0 means a
        // chat is open.
        if (activity.peerId > 0) activity.syncChat(true);
        if (message != null) activity.toast(message);
        updateVideoButton();
    }

    private void releaseMedia(State s) {
        // The observer is unregistered before the channel closes, so no state change reaches
        // updateProbe during teardown. The peer connection goes before the tracks and sources it
        // used, and capture stops before the capturer and its texture helper are disposed.
        if (s.channel != null) { s.channel.unregisterObserver(); s.channel.close(); s.channel = null; }
        if (s.pc != null) { s.pc.dispose(); s.pc = null; }
        if (s.capturer != null) {
            try { s.capturer.stopCapture(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            s.capturer.dispose(); s.capturer = null;
        }
        if (s.textures != null) { s.textures.dispose(); s.textures = null; }
        if (s.camera != null) { s.camera.dispose(); s.camera = null; }
        if (s.videoSource != null) { s.videoSource.dispose(); s.videoSource = null; }
        if (s.mic != null) { s.mic.dispose(); s.mic = null; }
        // Every field is nulled after release, so a second call does nothing more. startRelay
        // calls this and close calls it again later.
        if (s.audioSource != null) { s.audioSource.dispose(); s.audioSource = null; }
    }

    void poll() {
        // At most one fetch runs at a time. The finally block in fetchSignals posts the step that
        // clears polling, whether or not the fetch succeeded.
        if (polling) return;
        polling = true;
        // session and cursor are read here on the main thread and passed by value to the worker.
        int current = session; long after = cursor;
        activity.api.work.execute(() -> fetchSignals(current, after));
    }

    private void fetchSignals(int current, long after) {
        try {
            JSONObject result = activity.api.get("/calls/signals?after=" + after);
            // Signals fetched for a signed-out account are dropped.
            if (current == session) ui.post(new DeferredActionRunnable(this, result.optLong("cursor", after), result.optJSONArray("signals"), 0));
        } catch (Exception ignored) {
        } finally {
            ui.post(new NativeCallsActionRunnable(this, 0));
        }
    }

    @SuppressWarnings("unchecked")
    void dispatch(JSONObject m) {
        if (m == null) return;
        // A signal marked probe never reaches the call logic, even with a call_id.
        if (m.has("probe")) { probeSignal(m); return; }
        String key = m.optString("call_id"), type = m.optString("type");
        State s = call;
        // A signal for a key other than the current call's is kept only if it is a fresh offer or
        // a candidate. Restart offers, answers and endings for unknown or closed calls are
        // dropped.
        if (s == null || !key.equals(s.key)) {
            if (type.equals("offer") && !m.optBoolean("restart")) incomingCall(m);
            // Candidates may overtake the offer they belong to.
            else if (type.equals("candidate")) ((List<JSONObject>) early.computeIfAbsent(key, new MappingStringFunction(1))).add(m);
            return;
        }
        switch (type) {
            case "offer":
                // A restart offer is taken only once a peer connection exists for the call.
                // Without one it is ignored.
                if (m.optBoolean("restart") && s.pc != null) { s.remoteSdp = m; applyRemoteDescription(this, s, new NativeCallsRunnable(this, s, 6)); }
                break;
            case "answer":
                // The answering side never takes answers, and the caller ignores one that arrives
                // before its peer connection exists.
                if (s.incoming || s.pc == null) break;
                if (m.optBoolean("restart")) remoteAnswerRestart(this, s, m);
                else if (!s.remoteSet && s.remoteSdp == null) {
                    s.remoteSdp = m;
                    stopTones();
                    if (s.status != null) s.status.setText("Connecting…");
                    applyRemoteDescription(this, s, new NativeCallsRunnable(this, s, 9));
                }
                break;
            case "candidate":
                candidate(s, m);
                break;
            case "relay":
                startRelay(s);
                break;
            case "decline": case "busy": case "hangup": case "cancel":
                s.remoteEnd = type;
                // A call that is still ringing here ends as missed; an answered or outgoing call
                // ends with the message endPolledCall picks.
                if (s.incomingOffer != null) endIncomingCall(this, s); else endPolledCall(this, s);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void candidate(State s, JSONObject m) {
        if (s.remoteSet && s.pc != null) addCandidate(s, m);
        else ((List<JSONObject>) candidates.computeIfAbsent(s.key, new MappingStringFunction(0))).add(m);
    }

    private void addCandidate(State s, JSONObject m) {
        // A signal without a candidate object adds nothing; missing fields fall back to "" and 0
        // through optString and optInt.
        JSONObject candidate = m.optJSONObject("candidate");
        if (candidate != null && s.pc != null) s.pc.addIceCandidate(new IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), candidate.optString("candidate")));
    }

    void signal(State s, JSONObject message) {
        // The time of queueing goes along, so a failed send can log how long it waited on the
        // worker.
        activity.api.work.execute(new NativeTaskRunnable(this, activity.api, System.currentTimeMillis(), message, s));
    }

    void tellProbe(State probe, JSONObject message) {
        // The probe key is added to the message, marking it as probe traffic for the receiver's
        // dispatch.
        try { message.put("probe", probe.key); } catch (JSONException e) { return; }
        // The peer is read here on the main thread; the worker only receives the number.
        long peer = probe.peer;
        activity.api.work.execute(() -> sendProbe(peer, message));
    }

    private void sendProbe(long peer, JSONObject message) {
        try { activity.api.request("/calls/probe/" + peer, "POST", message); } catch (Exception e) { diag("probe signal failed: " + e.getMessage()); }
    }

    private boolean build(State s) {
        try {
            ensureFactory();
            // A probe stops here with just the connection; startProbe or probeSignal adds or
            // expects the data channel.
            s.pc = factory.createPeerConnection(rtc(s.config), new CallPeerObserver(this, s));
            if (s.pc == null) throw new IllegalStateException("No peer connection");
            if (s.isProbe) return true;
            s.audioSource = factory.createAudioSource(new MediaConstraints());
            s.mic = factory.createAudioTrack("priletro-audio", s.audioSource);
            // A call muted before its connection existed starts with the microphone disabled.
            s.mic.setEnabled(!s.muted);
            s.pc.addTrack(s.mic, Collections.singletonList("priletro"));
            if (s.video) {
                s.videoSource = factory.createVideoSource(false);
                s.camera = factory.createVideoTrack("priletro-video", s.videoSource);
                s.pc.addTrack(s.camera, Collections.singletonList("priletro"));
                // The self preview shows the camera track only if buildScreen made the renderer.
                if (s.local != null) s.camera.addSink(s.local);
                startCamera(s);
            }
            return true;
        } catch (RuntimeException e) {
            diag("WebRTC setup failed: " + e);
            fail(s, "Call setup failed.");
            return false;
        }
    }

    /**
     * Lazy: creates the EGL context together with the factory. renderer needs egl, so buildScreen
     * calls this before making video views.
     */
    private void ensureFactory() {
        if (factory != null) return;
        if (!initialized) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(activity.getApplicationContext()).createInitializationOptions());
            initialized = true;
        }
        egl = EglBase.create();
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                .createPeerConnectionFactory();
    }

    private void startCamera(State s) {
        Camera2Enumerator cameras = new Camera2Enumerator(activity);
        String chosen = null;
        // Takes the first camera, then switches to a front-facing one if any. Worked: names "0"
        // (back) then "1" (front) pick "0" first, then "1" because it is front-facing and "0" is
        // not.
        for (String name : cameras.getDeviceNames()) if (chosen == null || cameras.isFrontFacing(name) && !cameras.isFrontFacing(chosen)) chosen = name;
        // Without any camera the video track carries no frames, but the call goes on.
        if (chosen == null) { diag("no camera for the video call"); return; }
        s.textures = SurfaceTextureHelper.create("priletro-camera", egl.getEglBaseContext());
        s.capturer = cameras.createCapturer(chosen, null);
        s.capturer.initialize(s.textures, activity, s.videoSource.getCapturerObserver());
        // Asks for 1280×720 at 30 fps; toggleCamera restarts capture with the same values.
        s.capturer.startCapture(1280, 720, 30);
    }

    private SurfaceViewRenderer renderer(boolean mirror) {
        SurfaceViewRenderer view = new SurfaceViewRenderer(activity);
        view.init(egl.getEglBaseContext(), null);
        view.setMirror(mirror);
        // Only the mirrored self preview is placed as a media overlay, which keeps its surface
        // drawn above the full-screen remote view.
        if (mirror) view.setZOrderMediaOverlay(true);
        return view;
    }

    static PeerConnection.RTCConfiguration rtc(JSONObject config) {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        // Null config or a missing ice_servers list gives an empty server list.
        JSONArray list = config == null ? null : config.optJSONArray("ice_servers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject server = list.optJSONObject(i);
            if (server == null) continue;
            List<String> urls = new ArrayList<>();
            JSONArray many = server.optJSONArray("urls");
            // urls may be an array or a single string. An entry with neither, or with an empty
            // string, is skipped. A missing username or credential becomes "" through optString.
            if (many != null) for (int j = 0; j < many.length(); j++) urls.add(many.optString(j));
            else if (!server.optString("urls").isEmpty()) urls.add(server.optString("urls"));
            if (!urls.isEmpty()) servers.add(PeerConnection.IceServer.builder(urls).setUsername(server.optString("username")).setPassword(server.optString("credential")).createIceServer());
        }
        return new PeerConnection.RTCConfiguration(servers);
    }

    void watch(State s, DataChannel channel) {
        s.channel = channel;
        channel.registerObserver(new ProbeChannelObserver(this, s, channel));
        // The channel may already be open when it is handed over.
        updateProbe(s, channel);
    }

    /**
     * Posted to ui, and the posted step attaches the track only if s has not ended and has a
     * remote renderer.
     */
    void track(State s, VideoTrack track) { ui.post(new MultiTargetRunnable(s, track, 2)); }

    void connected(State s, String label) {
        // Updates only the live current call. Every call clears restarting and shows the label, so
        // a reconnect after a restart is shown too.
        if (call != s || s.ended) return;
        s.restarting = false;
        if (s.status != null) s.status.setText(label);
        // The first connection alone does the one-time work: the Telecom connection goes active,
        // the route is applied, and the ticker starts with the connection time.
        if (s.connectedAt > 0) return;
        s.connectedAt = SystemClock.elapsedRealtime();
        s.ready = true;
        stopTones();
        if (s.telecom != null) s.telecom.setActive();
        applyAudioRoute(speakerEnabled);
        ui.post(new CallTicker(this, s));
        refreshOngoingPresentation(s);
        updateVideoButton();
    }

    /** ICE dropped: the caller fetches fresh servers and offers an ICE restart; the answering side refreshes its servers and waits for that offer. */
    void restartConnection(State s) {
        // At most one restart at a time. A relayed call, a call without a connection, and any
        // State that is not the current call are left alone.
        if (call != s || s.ended || s.relaying || s.restarting || s.pc == null) return;
        s.restarting = true;
        s.restarts++;
        if (s.status != null) s.status.setText("Reconnecting…");
        // A step bound to s is posted for 12 s later, so a restart that does not reconnect in time
        // is not left waiting.
        ui.postDelayed(new NativeCallsRunnable(this, s, 14), 12000);
        if (s.incoming) { refreshIce(s); return; }
        // The worker passes the fresh servers to then, which posts them back to the main thread
        // together with s and its key for the restart offer.
        RestartConfigCallback then = config -> ui.post(new MultiArgRunnable2(this, s, s.key, config, 4));
        activity.api.work.execute(new MultiArgRunnable(this, s.key, s, "ICE " + s.pc.iceConnectionState(), then, 2));
    }

    private void refreshIce(State s) {
        // The add fails while a fetch for this key is in flight, so drops in quick succession
        // start at most one.
        if (s.key == null || !iceRefreshing.add(s.key)) return;
        activity.api.work.execute(new CallActionTask(2, this, s.key));
    }

    private void startRelay(State s) {
        // A call already on the relay is not switched again, so a second relay request for the
        // same call does nothing.
        if (call != s || s.ended || s.relay != null) return;
        s.restarting = false;
        // The relay records the microphone itself, so WebRTC lets go of it first; video stops.
        releaseMedia(s);
        if (s.status != null) s.status.setText("Switching to the audio relay…");
        try {
            NativeAudioRelay relay = new NativeAudioRelay(activity, s.peer, s.key, new CallRelayListener(this, s));
            // The relay copies the mute flag and speaker route the call had, so switching keeps
            // both.
            relay.muted = s.muted;
            relay.setSpeaker(speakerEnabled);
            s.relay = relay;
            relay.start();
        } catch (Exception e) {
            diag("relay start failed: " + e);
            // A relay that fails to start ends the call with this message.
            fail(s, "Audio relay could not start.");
        }
    }

    void chatOpened(long peer, TextView button) {
        chatPeer = peer;
        videoButton = button;
        // The probe is started before updating the button, so the new chat shows half opacity
        // until its probe opens.
        startProbe(peer);
        updateVideoButton();
    }

    private void startProbe(long peer) {
        // A live probe to the same member is kept, so reopening that chat does not reconnect.
        if (probe != null && probe.peer == peer && !probe.ended) return;
        if (probe != null) close(probe, DisconnectCause.LOCAL, null);
        if (!activity.internetAvailable()) return;
        State p = new State();
        // The probe key is a random UUID made here, unlike call keys, which come from the server.
        p.isProbe = true; p.peer = peer; p.key = UUID.randomUUID().toString();
        probe = p;
        if (!build(p)) return;
        watch(p, p.pc.createDataChannel("probe", new DataChannel.Init()));
        p.pc.createOffer(new CallSdpObserver(this, p, d -> sendOffer(this, p, d), null), new MediaConstraints());
        // A step bound to p is posted for 15 s later, while the probe connects.
        ui.postDelayed(new NativeCallsRunnable(this, p, 1), 15000);
    }

    private void probeSignal(JSONObject m) {
        String key = m.optString("probe"), type = m.optString("type");
        long from = m.optLong("from");
        State p = probe;
        if (type.equals("offer")) {
            if (p != null && !p.ended) {
                // Both members may probe each other at once: the offer with the smaller key wins.
                // A probe of another chat is not given up for this one.
                if (p.peer != from || !p.incoming && p.key.compareTo(key) < 0) return;
                close(p, DisconnectCause.LOCAL, null);
            }
            State answer = new State();
            answer.isProbe = true; answer.incoming = true; answer.peer = from; answer.key = key;
            probe = answer;
            if (!build(answer)) return;
            answer.remoteSdp = m;
            applyRemoteDescription(this, answer, new NativeCallsRunnable(this, answer, 6));
            ui.postDelayed(new NativeCallsRunnable(this, answer, 1), 15000);
        } else if (p != null && key.equals(p.key)) {
            // As with calls, only the first answer is applied. Later answers for the same probe
            // are dropped.
            if (type.equals("answer") && !p.remoteSet && p.remoteSdp == null) { p.remoteSdp = m; applyRemoteDescription(this, p, new StaticActionRunnable(1)); }
            else if (type.equals("candidate")) candidate(p, m);
        } else if (type.equals("candidate")) {
            // A candidate for a probe not built yet is queued under its key through a throwaway
            // State (remoteSet false). When an answering probe with that key applies its offer,
            // flushQueuedCandidates finds them.
            State pending = new State();
            pending.key = key;
            candidate(pending, m);
        }
    }

    void updateProbe(State s, DataChannel channel) {
        // Only the current probe changes the button. The connecting state leaves ready unchanged.
        if (s.ended || s != probe) return;
        DataChannel.State state = channel.state();
        if (state == DataChannel.State.OPEN) s.ready = true;
        else if (state == DataChannel.State.CLOSING || state == DataChannel.State.CLOSED) s.ready = false;
        updateVideoButton();
    }

    void updateVideoButton() {
        TextView button = videoButton;
        if (button == null) return;
        State p = probe, s = call;
        // && binds tighter than ||, so the button is at full opacity when a ready probe targets
        // the open chat's member, or when any call with that member exists. Otherwise it is at
        // half opacity.
        boolean reachable = p != null && !p.ended && p.ready && p.peer == chatPeer || s != null && s.peer == chatPeer;
        button.setAlpha(reachable ? 1f : .5f);
    }

    void closeProbe() {
        State p = probe;
        // The fields are cleared first, so the button left behind is no longer updated by the
        // close that follows.
        probe = null; videoButton = null; chatPeer = 0;
        if (p != null) close(p, DisconnectCause.LOCAL, null);
    }

    private void buildScreen(State s, String label) {
        MainActivity a = activity;
        // Called again when a ringing call is answered: the old screen is detached and a new one
        // with in-call controls replaces it.
        if (s.screen != null) a.detachCallView(s.screen);
        boolean ringing = s.incomingOffer != null;
        FrameLayout screen = new FrameLayout(a);
        screen.setBackgroundColor(0xff1b1622);
        // A clickable background takes the taps, so they do not reach the page under the overlay.
        screen.setClickable(true);
        screen.setOnClickListener(new NativeCallsClickListener(this, s, 0));
        s.screen = screen;
        // Video renderers are made only for an answered or outgoing video call, and only once;
        // later rebuilds reuse them. If making them throws, the screen is laid out like an audio
        // call.
        if (s.video && !ringing && s.remote == null) {
            try { ensureFactory(); s.remote = renderer(false); s.local = renderer(true); } catch (RuntimeException e) { diag("video views unavailable: " + e); }
        }
        if (s.video && !ringing && s.remote != null) {
            s.videoHost = new FrameLayout(a);
            s.videoHost.setOnClickListener(new NativeCallsClickListener(this, s, 2));
            screen.addView(s.videoHost, new FrameLayout.LayoutParams(-1, -1));
            // Both renderers are detached from any earlier screen first, since a view can have
            // only one parent.
            a.detachCallView(s.remote);
            a.detachCallView(s.local);
            s.videoHost.addView(s.remote, 0, new FrameLayout.LayoutParams(-1, -1));
            s.remote.setOnClickListener(new NativeCallsClickListener(this, s, 1));
            FrameLayout.LayoutParams preview = new FrameLayout.LayoutParams(a.dp(98), a.dp(138), Gravity.TOP | Gravity.RIGHT);
            preview.setMargins(0, a.dp(100), a.dp(18), 0);
            // The remote view is already child 0, so the preview goes in at index 1 and is drawn
            // above it.
            s.videoHost.addView(s.local, Math.min(1, s.videoHost.getChildCount()), preview);
            enableMovablePreview(s, s.videoHost);
        }
        LinearLayout info = a.column();
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        info.setPadding(a.dp(24), a.dp(64), a.dp(24), a.dp(12));
        info.setOnClickListener(new NativeCallsClickListener(this, s, 3));
        s.title = a.text(s.peerName, 26, Color.WHITE);
        s.title.setGravity(Gravity.CENTER);
        s.title.setTypeface(null, Typeface.BOLD);
        // Once answered, the name leads to the chat with the call kept in its small form.
        if (!ringing) s.title.setOnClickListener(new RunnableClickListener(new MainActivityRunnable2(this, s.peer, 10), 0));
        info.addView(s.title, new LinearLayout.LayoutParams(-1, -2));
        s.status = a.text(label, 15, 0xccffffff);
        s.status.setGravity(Gravity.CENTER);
        info.addView(s.status, new LinearLayout.LayoutParams(-1, -2));
        screen.addView(info, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        LinearLayout controls = a.row();
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(36));
        if (ringing) {
            controls.addView(control("Decline", 0xffd82955, new NativeCallsRunnable(this, s, 3)));
            controls.addView(control("Answer", 0xff2bb673, new NativeCallsRunnable(this, s, 4)));
        } else {
            s.muteLabel = control(s.muted ? "Unmute" : "Mute", 0x33ffffff, new NativeCallsRunnable(this, s, 2));
            controls.addView(s.muteLabel);
            s.speakerLabel = control(speakerEnabled ? "Earpiece" : "Speaker", 0x33ffffff, new NativeCallsActionRunnable(this, 1));
            controls.addView(s.speakerLabel);
            if (s.video) {
                // The listener set next passes this label to the camera toggle, which rewrites it.
                TextView camera = control(s.cameraOff ? "Camera on" : "Camera off", 0x33ffffff, new StaticActionRunnable(1));
                camera.setOnClickListener(new ArgsClickListener(this, s, camera, 0));
                controls.addView(camera);
            }
            controls.addView(control("End", 0xffd82955, new NativeCallsActionRunnable(this, 2)));
        }
        s.controls = controls;
        screen.addView(controls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        screen.setVisibility(s.minimized ? View.GONE : View.VISIBLE);
        attach(s);
    }

    private TextView control(String label, int color, Runnable action) {
        TextView button = activity.button(label, action);
        button.setTextColor(Color.WHITE);
        button.setTextSize(14);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(activity.bg(color, 28));
        // Zero width with weight 1 gives every control the same share of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(56), 1);
        params.setMargins(activity.dp(5), 0, activity.dp(5), 0);
        button.setLayoutParams(params);
        return button;
    }

    private void attach(State s) {
        FrameLayout host = activity.callOverlayHost;
        // Nothing to do without a screen or host, or when the screen is already in the current
        // host.
        if (s.screen == null || host == null || s.screen.getParent() == host) return;
        activity.detachCallView(s.screen);
        host.addView(s.screen, new FrameLayout.LayoutParams(-1, -1));
    }

    boolean minimize() {
        State s = call;
        // A ringing call never minimizes, and the false result tells callers nothing changed.
        if (s == null || s.minimized || s.incomingOffer != null || s.screen == null) return false;
        if (s.video && s.remote != null && s.videoHost != null) {
            // A video call needs the activity's mini window. If that is refused, the screen stays
            // as it is and false is returned.
            if (!activity.showVideoCallMini(s)) return false;
        } else activity.showOngoingCallBanner(s);
        s.screen.setVisibility(View.GONE);
        s.minimized = true;
        return true;
    }

    void restore() {
        State s = call;
        if (s == null) return;
        // Whichever minimized form the call used is removed before the full screen is shown again.
        if (s.miniHost != null) activity.restoreVideoCallMini(s); else activity.clearOngoingCallBanner();
        s.minimized = false;
        attach(s);
        if (s.screen != null) { s.screen.setVisibility(View.VISIBLE); s.screen.bringToFront(); }
    }

    void hostChanged() {
        State s = call;
        // Moves the call screen into a new overlay host and, for a minimized call, shows its small
        // form again there.
        if (s == null || s.screen == null) return;
        attach(s);
        if (!s.minimized) return;
        if (s.miniHost != null) activity.reattachVideoCallMini(s); else activity.showOngoingCallBanner(s);
    }

    void toggleVideoControls(State s) {
        // A ringing call has no controls to hide; a tap on an answered call's screen shows or
        // hides the controls.
        if (s.controls == null || s.incomingOffer != null) return;
        s.controls.setVisibility(s.controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    void enableMovablePreview(State s, FrameLayout host) {
        if (s.local == null) return;
        s.local.setClickable(true);
        // The click listener runs only when dragPreview calls performClick after a tap.
        s.local.setOnClickListener(new NativeCallsClickListener(this, s, 4));
        s.local.setOnTouchListener((view, event) -> dragPreview(s, host, view, event));
    }

    /** Drags the self preview inside host; a touch that never moves past the slop is a click. */
    private boolean dragPreview(State s, FrameLayout host, View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                s.previewTouchX = event.getRawX(); s.previewTouchY = event.getRawY();
                s.previewStartX = view.getTranslationX(); s.previewStartY = view.getTranslationY();
                s.previewDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - s.previewTouchX, dy = event.getRawY() - s.previewTouchY;
                // Movement within the system touch slop still counts as a tap.
                int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                if (!s.previewDragging && (Math.abs(dx) > slop || Math.abs(dy) > slop)) s.previewDragging = true;
                if (s.previewDragging) {
                    // The translation is clamped so the preview stays inside host. Worked: host
                    // width 1080 and a preview at left 800, right 1070 allow translationX from
                    // −800 to 10.
                    view.setTranslationX(Math.max(-view.getLeft(), Math.min(host.getWidth() - view.getRight(), s.previewStartX + dx)));
                    view.setTranslationY(Math.max(-view.getTop(), Math.min(host.getHeight() - view.getBottom(), s.previewStartY + dy)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!s.previewDragging) view.performClick();
                return true;
            default:
                // Other actions, including cancel, are not consumed and leave the preview where it
                // is.
                return false;
        }
    }

    void applyAudioRoute(boolean speaker) {
        speakerEnabled = speaker;
        State s = call;
        if (s != null && s.relay != null) s.relay.setSpeaker(speaker);
        if (s != null && s.telecom != null) {
            // With a Telecom connection, Telecom changes the route. Bluetooth is chosen only when
            // Telecom reported it supported, and otherwise the wired headset or earpiece.
            s.telecom.setAudioRoute(speaker ? CallAudioState.ROUTE_SPEAKER : s.bluetooth ? CallAudioState.ROUTE_BLUETOOTH : CallAudioState.ROUTE_WIRED_OR_EARPIECE);
        } else {
            try {
                AudioManager audio = activity.getSystemService(AudioManager.class);
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Build.VERSION.SDK_INT >= 31) {
                    // The Bluetooth permission is asked for only when leaving the speaker, and
                    // only once per engine; bluetoothPermissionResult applies the route again.
                    if (!speaker && !bluetoothAsked && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        bluetoothAsked = true;
                        activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 75);
                    }
                    // Speaker, or else Bluetooth first, then the first wired or USB headset or earpiece.
                    AudioDeviceInfo chosen = null;
                    for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                        int type = device.getType();
                        // Worked: devices earpiece, speaker, then Bluetooth SCO with speaker false
                        // pick the earpiece first as a fallback. The loop stops at Bluetooth and
                        // that is used. With no matching device the route is left unchanged.
                        if (speaker ? type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET) { chosen = device; break; }
                        if (!speaker && chosen == null && (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) chosen = device;
                    }
                    if (chosen != null) audio.setCommunicationDevice(chosen);
                } else audio.setSpeakerphoneOn(speaker);
            } catch (RuntimeException e) { diag("audio route failed: " + e); }
        }
        // The button names the other route, the one a tap switches to.
        if (s != null && s.speakerLabel != null) s.speakerLabel.setText(speaker ? "Earpiece" : "Speaker");
    }

    private void restoreAudio() {
        try {
            AudioManager audio = activity.getSystemService(AudioManager.class);
            audio.setMode(AudioManager.MODE_NORMAL);
            // Returns the audio mode and route after a call. On older systems this only turns off
            // the speakerphone.
            if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice(); else audio.setSpeakerphoneOn(false);
        } catch (RuntimeException ignored) {}
    }

    void telecomAudioState(State s, CallAudioState state) {
        // Telecom's reported route is taken as is. The supported mask is stored for the next
        // non-speaker choice in applyAudioRoute.
        speakerEnabled = state.getRoute() == CallAudioState.ROUTE_SPEAKER;
        s.bluetooth = (state.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0;
        if (s.relay != null) s.relay.setSpeaker(speakerEnabled);
        if (s.speakerLabel != null) s.speakerLabel.setText(speakerEnabled ? "Earpiece" : "Speaker");
    }

    void refreshOngoingPresentation(State s) {
        if (s.muteLabel != null) s.muteLabel.setText(s.muted ? "Unmute" : "Mute");
        if (s.speakerLabel != null) s.speakerLabel.setText(speakerEnabled ? "Earpiece" : "Speaker");
        // Only the current call updates CallService, so a State no longer current cannot change
        // the foreground notification.
        if (call == s) CallService.update(activity, s);
        if (s.minimized) { if (s.miniHost != null) activity.updateVideoCallMini(s); else activity.updateOngoingCallBanner(s); }
    }

    private void ring() {
        // Any earlier tone is stopped first, so at most one ringtone or ringback plays.
        stopTones();
        try {
            ringtone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                if (Build.VERSION.SDK_INT >= 28) NotificationFactory.setRingtoneLooping(ringtone);
                ringtone.play();
            }
        } catch (RuntimeException e) { ringtone = null; }
    }

    private void ringback() {
        stopTones();
        try {
            // The ringback plays on the voice call stream at 70 on ToneGenerator's 0–100 scale. It
            // continues until an answer arrives, the call connects or it closes, each of which
            // stops the tones.
            ringback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
            ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException e) { ringback = null; }
    }

    private void stopTones() {
        if (ringtone != null) { ringtone.stop(); ringtone = null; }
        if (ringback != null) { ringback.stopTone(); ringback.release(); ringback = null; }
    }

    private String[] missing(boolean video) {
        List<String> need = new ArrayList<>();
        // The microphone is always needed, and the camera only for video.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.RECORD_AUDIO);
        if (video && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.CAMERA);
        return need.toArray(new String[0]);
    }

    // Steps run by the helper Runnables and listeners.
    static void clearPolling(NativeCalls calls) { calls.polling = false; }

    /** The speaker button. */
    static void toggleSpeaker(NativeCalls calls) { if (calls.call != null) calls.applyAudioRoute(!calls.speakerEnabled); }

    static void endCallNow(NativeCalls calls) { calls.end(true); }

    static void reportOpenPendingFailure(NativeCalls calls) {
        // The lock screen display is withdrawn only when no call is in progress, since a live call
        // may still need it.
        if (calls.call == null) calls.activity.showCallOnLockScreen(false);
        calls.activity.toast("Could not open the call.");
    }

    /** The relay could not be asked for, so a call that is not on it yet fails. */
    static void failWithoutRelay(NativeCalls calls) {
        State s = calls.call;
        if (s != null && s.relay == null && !s.relaying) calls.fail(s, "Call could not connect.");
    }

    /**
     * The five click helpers below differ only in the view that was tapped; each toggles the same
     * controls and ignores the view.
     */
    static void toggleControlsOnClick(NativeCalls calls, State s, View v) { calls.toggleVideoControls(s); }
    static void toggleVideoControlsOnClick(NativeCalls calls, State s, View v) { calls.toggleVideoControls(s); }
    static void toggleControlsOnTap(NativeCalls calls, State s, View v) { calls.toggleVideoControls(s); }
    static void toggleControlsOnView(NativeCalls calls, State s, View v) { calls.toggleVideoControls(s); }
    static void toggleVideoControlsFromPreview(NativeCalls calls, State s, View v) { calls.toggleVideoControls(s); }

    /** The other side ended, declined, was busy, or the server gave up ringing. */
    static void endPolledCall(NativeCalls calls, State s) {
        // Ignored once the State is no longer the current call or has ended.
        if (calls.call != s || s.ended) return;
        // "cancel" reads as "No answer." only before media connected. After that, it and hangup
        // both read "Call ended."
        String text = s.remoteEnd.equals("decline") ? "Call declined." : s.remoteEnd.equals("busy") ? "The line is busy."
                : s.remoteEnd.equals("cancel") && s.connectedAt == 0 ? "No answer." : "Call ended.";
        calls.close(s, DisconnectCause.REMOTE, text);
    }

    static void probeTimeout(NativeCalls calls, State p) {
        // A probe that opened in time is kept. One still connecting closes quietly, since fail
        // never shows a message for probes.
        if (p.ended || p.ready) return;
        calls.diag("probe timed out");
        calls.fail(p, null);
    }

    static void toggleMuteFromControl(NativeCalls calls, State s) {
        // Only the live current call is toggled. applyMute carries the flag to both the WebRTC
        // microphone and the relay.
        if (calls.call != s || s.ended) return;
        s.muted = !s.muted;
        applyMute(s);
        calls.refreshOngoingPresentation(s);
    }

    static void declineIncoming(NativeCalls calls, State s) {
        if (calls.call != s) return;
        // The decline is the only signal sent. end(false) adds no hangup and, with the offer still
        // held, closes the call as rejected.
        calls.signal(s, MainActivity.obj("type", "decline"));
        calls.end(false);
    }

    static void acceptIncomingCall(NativeCalls calls, State s) { if (calls.call == s) calls.acceptIncoming(s.key); }

    /** The caller stopped ringing (hung up, or the server or this side timed out). */
    static void endIncomingCall(NativeCalls calls, State s) {
        // Only a call still ringing becomes a missed call; an answered one ignores this step.
        if (calls.call != s || s.incomingOffer == null) return;
        calls.close(s, DisconnectCause.MISSED, "Missed call" + (s.peerName.isEmpty() ? "." : " from " + s.peerName + "."));
    }

    static void createAnswerOffer(NativeCalls calls, State s) {
        if (s.pc == null || s.ended) return;
        // The answer to a restart offer goes out with restart set, so the caller's dispatch routes
        // it to remoteAnswerRestart.
        boolean restart = s.remoteSdp != null && s.remoteSdp.optBoolean("restart");
        SDPDone send = restart ? d -> sendRestartSdp(calls, s, "answer", d) : d -> sendAnswer(calls, s, d);
        s.pc.createAnswer(new CallSdpObserver(calls, s, send, null), new MediaConstraints());
    }

    /** The remote description is in place: candidates that waited for it go in now. */
    static void flushQueuedCandidates(NativeCalls calls, State s) {
        // remoteSet is set before the queue is drained, so candidates that arrive from now on go
        // straight in.
        s.remoteSet = true;
        List<JSONObject> queued = calls.candidates.remove(s.key);
        if (queued != null) for (JSONObject m : queued) calls.addCandidate(s, m);
    }

    static void answerCall(NativeCalls calls, State s) {
        if (calls.call != s || s.ended || s.incomingOffer == null) return;
        String[] need = calls.missing(s.video);
        if (need.length > 0) {
            // pendingPeer is zeroed, so permissionResult takes the answer branch.
            calls.pendingAnswer = s; calls.pendingPeer = 0;
            calls.activity.requestPermissions(need, 73);
            return;
        }
        calls.stopTones();
        CallAlerts.cancel(calls.activity, s.key);
        s.remoteSdp = s.incomingOffer;
        // Clearing the offer marks the call as answered. buildScreen then lays out in-call
        // controls, end hangs up as a local end, and endIncomingCall ignores it.
        s.incomingOffer = null;
        if (s.telecom != null) s.telecom.setActive();
        calls.buildScreen(s, "Connecting…");
        CallService.start(calls.activity, s);
        s.generation = ++calls.generation;
        // The existing key is passed, so preparing the answer only fetches ICE servers and skips
        // creating a call. The offer goes along to be answered.
        calls.activity.api.work.execute(new DeferredCallRunnable(calls, "Could not answer the call.", s.generation, s.key, s.video, s.peer, s.remoteSdp));
        calls.ui.postDelayed(new NativeCallsRunnable(calls, s, 12), 20000);
    }

    /** Once answered, direct media has 15 s to come up before the audio relay takes over. */
    static void scheduleFallback(NativeCalls calls, State s) {
        if (s.fallbackScheduled || s.ended) return;
        // The flag keeps to one fallback timer per call, even when answers are sent again after a
        // restart.
        s.fallbackScheduled = true;
        calls.ui.postDelayed(new NativeCallsRunnable(calls, s, 11), 15000);
    }

    static void relayAfterRestart(NativeCalls calls, State s) {
        if (calls.call != s || s.ended || s.relay != null) return;
        // Runs when the connection did not come back after two ICE restarts; the server records
        // "restart" as the reason.
        calls.activity.api.work.execute(new MultiArgRunnable2(calls, s.key, s, "restart"));
    }

    static void relayFallback(NativeCalls calls, State s) {
        // A call whose media already connected, or that is already relayed, stays as it is.
        if (calls.call != s || s.ended || s.connectedAt > 0 || s.relay != null) return;
        calls.activity.api.work.execute(new MultiArgRunnable2(calls, s.key, s, "fallback"));
    }

    static void failPrepareTimeout(NativeCalls calls, State s) {
        // The call fails only if preparing it never produced a peer connection and no relay took
        // over.
        if (calls.call == s && !s.ended && s.pc == null && s.relay == null) calls.fail(s, "Could not connect the call.");
    }

    static void answerRemoteOffer(NativeCalls calls, State s) {
        applyRemoteDescription(calls, s, new NativeCallsRunnable(calls, s, 6));
    }

    static void reconnectTimeout(NativeCalls calls, State s) {
        if (calls.call != s || s.ended || s.relaying || !s.restarting) return;
        // restarting is cleared first because restartConnection refuses while it is set. Worked:
        // the first drop makes restarts 1. Its timeout restarts again (restarts 2), and the next
        // timeout moves to the relay.
        if (s.restarts < 2) { s.restarting = false; calls.restartConnection(s); }
        else relayAfterRestart(calls, s);
    }

    /** The permission asked for an incoming call was granted. */
    static void retryAnswer(NativeCalls calls, State s) {
        if (calls.call == s && s.incomingOffer != null) answerCall(calls, s);
    }

    static void prepareCallFailed(int generation, NativeCalls calls, String message) {
        State s = calls.call;
        // Ignored when a newer call has replaced this attempt or it already ended.
        if (s != null && s.generation == generation && !s.ended) calls.fail(s, message);
    }

    /** Worker: sends one signal of s; a refused one ends the call. */
    static void sendSignal(NativeCalls calls, NativeApi api, long queuedAt, JSONObject message, State s) {
        // Sends one signal for s. A failure is logged with its delay and handed back to the main
        // thread with the exception.
        try {
            api.request("/calls/" + s.key + "/signals", "POST", message);
        } catch (Exception e) {
            calls.diag("signal " + message.optString("type") + " failed " + (System.currentTimeMillis() - queuedAt) + " ms after it was queued: " + e.getMessage());
            calls.ui.post(new CallbackRunnable(calls, s, e, 1));
        }
    }

    /**
     * Clears the in-flight mark when an ICE refresh finishes, so refreshIce can start a new one
     * for this key.
     */
    static void clearIceRefresh(NativeCalls calls, String key) { calls.iceRefreshing.remove(key); }

    /** Worker: fresh ICE servers for the live call key. */
    static void fetchIceConfig(NativeCalls calls, String key) {
        // The refreshed servers are posted back with the key. A failure is only logged, and the
        // call keeps its old servers.
        try {
            calls.ui.post(new CallbackRunnable(calls, key, calls.activity.api.get("/calls/" + key + "/ice"), 4));
        } catch (Exception e) {
            calls.diag("ICE refresh failed: " + e.getMessage());
        } finally {
            calls.ui.post(new CallActionTask(1, calls, key));
        }
    }

    static void failSignal(NativeCalls calls, State s, Exception e) {
        // Other failures are left to the timers: no answer, the fallback and the heartbeat.
        if (e instanceof NativeApi.Failure) {
            int status = ((NativeApi.Failure) e).status;
            // Only these server refusals end the call. A throwaway ended State, such as a busy
            // reply, makes fail return at once.
            if (status == 403 || status == 404 || status == 409) calls.fail(s, "Call ended");
        }
    }

    /** Worker: the peer's name for a call started outside their chat. */
    static void identifyPeer(NativeCalls calls, State s, TextView title) {
        try {
            // A failed lookup or a reply without member leaves the title empty.
            JSONObject member = calls.activity.api.get("/members/" + s.peer).optJSONObject("member");
            if (member != null) calls.ui.post(new MultiArgRunnable2(calls, s, member.optString("full_name"), title, 2));
        } catch (Exception ignored) {}
    }

    static void remoteAnswerRestart(NativeCalls calls, State s, JSONObject answer) {
        // Applies the remote answer to a restart offer, only for the live current call with a
        // connection.
        if (calls.call != s || s.ended || s.pc == null) return;
        s.remoteSdp = answer;
        applyRemoteDescription(calls, s, new StaticActionRunnable(1));
    }

    static void applyRefreshedIce(NativeCalls calls, String key, JSONObject config) {
        State s = calls.call;
        // Matched by key, since the call may have ended or changed while the servers were fetched.
        if (s == null || s.ended || !key.equals(s.key)) return;
        s.config = config;
        // The new servers go to the existing connection; nothing is renegotiated here.
        if (s.pc != null) s.pc.setConfiguration(rtc(config));
    }

    static void applyRemoteDescription(NativeCalls calls, State s, Runnable then) {
        JSONObject m = s.remoteSdp;
        if (s.pc == null || s.ended || m == null) return;
        // Only type "offer" makes an offer; answers and any other type are applied as an answer.
        SessionDescription description = new SessionDescription("offer".equals(m.optString("type")) ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER, m.optString("sdp"));
        // Queued candidates are added before then runs, since both happen in the observer's
        // success action.
        s.pc.setRemoteDescription(new CallSdpObserver(calls, s, null, () -> { flushQueuedCandidates(calls, s); then.run(); }), description);
    }

    static void handleSignals(NativeCalls calls, long cursor, JSONArray signals) {
        // The cursor only moves forward, so a late reply cannot rewind it. A missing signals array
        // handles nothing.
        if (cursor > calls.cursor) calls.cursor = cursor;
        for (int i = 0; signals != null && i < signals.length(); i++) calls.dispatch(signals.optJSONObject(i));
    }

    /** The prepared call id and ICE servers are in: build the connection, then offer, or answer the given offer. */
    static void applyPreparedIce(NativeCalls calls, int generation, String callId, JSONObject config, boolean video, long peer, JSONObject offer) {
        State s = calls.call;
        if (s == null || s.ended || s.generation != generation) {
            // Hung up while the server made the call: it is ended there too.
            if (offer == null) { State gone = new State(); gone.key = callId; gone.ended = true; calls.signal(gone, MainActivity.obj("type", "hangup")); }
            return;
        }
        s.key = callId;
        s.config = config;
        if (!calls.build(s)) return;
        calls.applyAudioRoute(calls.speakerEnabled);
        // The answering side already registered with Telecom and started CallService when it rang
        // and was answered. It only applies the offer and answers.
        if (offer != null) {
            s.remoteSdp = offer;
            answerRemoteOffer(calls, s);
            return;
        }
        // Registers the outgoing call with Telecom, keeps CallService in the foreground, plays
        // ringback, then creates the offer.
        PriletroConnectionService.add(calls, s, false);
        CallService.start(calls.activity, s);
        calls.ringback();
        s.pc.createOffer(new CallSdpObserver(calls, s, d -> sendOffer(calls, s, d), null), new MediaConstraints());
    }

    /** Worker: creates the call on the server (unless it exists: existingKey) and fetches its ICE servers. */
    static void fetchPrepareConfig(NativeCalls calls, String failure, int generation, String existingKey, boolean video, long peer, JSONObject offer) {
        try {
            String key = existingKey;
            // An empty call_id fails like any other error. Without a key the call cannot be
            // signalled.
            if (key == null) key = calls.activity.api.request("/calls", "POST", MainActivity.obj("peer_id", peer, "mode", video ? "video" : "audio")).optString("call_id");
            if (key.isEmpty()) throw new IllegalStateException("No call id");
            JSONObject config = calls.activity.api.get("/calls/" + key + "/ice");
            calls.ui.post(new DeferredCallRunnable(calls, generation, key, config, video, peer, offer));
        } catch (Exception e) {
            // A server error (NativeApi.Failure) shows the server's own message, such as the busy
            // detail of a 409. Any other exception shows the fixed failure text.
            calls.ui.post(new NativeCallRunnable(generation, calls, e instanceof NativeApi.Failure ? e.getMessage() : failure));
        }
    }

    static void handlePendingOffer(NativeCalls calls, JSONObject json, String key, boolean answer) {
        State s = calls.call;
        if (s == null || !key.equals(s.key)) {
            JSONObject offer = json.optJSONObject("offer");
            // A record for another call is shown only when no call is in progress, it is still
            // ringing, and it has an offer; anything else cancels its alert and explains why.
            if (s != null || offer == null || !"ringing".equals(json.optString("state"))) {
                CallAlerts.cancel(calls.activity, key);
                if (s == null) calls.activity.showCallOnLockScreen(false);
                calls.activity.toast(s != null ? "Finish the current call first." : "This call has ended.");
                return;
            }
            s = calls.incomingCall(offer);
            // incomingCall returns null for an offer without call_id, and nothing more happens.
            if (s == null) return;
            applyPendingIncoming(calls, s, json, s.title);
        }
        // With answer false the call is shown in full instead.
        if (answer) answerCall(calls, s); else calls.restore();
    }

    /** Static so it captures only the state: mirrors the mute flag onto the microphone and the relay. */
    static void applyMute(State s) {
        if (s.mic != null) s.mic.setEnabled(!s.muted);
        if (s.relay != null) s.relay.muted = s.muted;
    }

    static void openChat(NativeCalls calls, long peer) {
        State s = calls.call;
        // A full-screen call must minimize first. If it cannot, the chat is not opened.
        if (s != null && !s.minimized && !calls.minimize()) return;
        calls.activity.openChat(peer, s != null && s.peer == peer ? s.peerName : "");
    }

    /**
     * List factories for the two signal maps; the key argument is not used.
     */
    static List<JSONObject> newCandidateList(String key) { return new ArrayList<>(); }

    static List<JSONObject> newEarlyList(String key) { return new ArrayList<>(); }

    /** Worker: the fresh ICE servers for an ICE restart go to then; without them the call moves to the relay. */
    static void fetchRestartConfig(NativeCalls calls, String key, State s, String reason, RestartConfigCallback then) {
        // The reason text is only logged. A failed fetch posts a step bound to s instead of
        // calling then.
        try {
            calls.diag("ICE restart: " + reason);
            then.accept(calls.activity.api.get("/calls/" + key + "/ice"));
        } catch (Exception e) {
            calls.ui.post(new NativeCallsRunnable(calls, s, 10));
        }
    }

    static void applyIncomingPeerName(NativeCalls calls, State s, JSONObject offer, JSONObject member, TextView title) {
        JSONObject m = member.optJSONObject("member");
        // The member record's full_name wins over the name in the offer.
        applyPeerName(calls, s, m != null ? m.optString("full_name") : offer.optString("full_name"), title);
    }

    static void applyRestartIce(NativeCalls calls, State s, String key, JSONObject config, Runnable then) {
        // The new servers are set on the connection before then makes the restart offer, so its
        // candidates come from them.
        if (s.pc == null || s.ended) return;
        s.config = config;
        s.pc.setConfiguration(rtc(config));
        then.run();
    }

    static void applyPendingIncoming(NativeCalls calls, State s, JSONObject call, TextView title) {
        applyPeerName(calls, s, call.optString("full_name"), title);
    }

    static void applyPeerName(NativeCalls calls, State s, String name, TextView title) {
        // An empty name is ignored, so a known name is never blanked. The name goes to the title,
        // Telecom and the ongoing call displays.
        if (s.ended || name == null || name.isEmpty()) return;
        s.peerName = name;
        if (title != null) title.setText(name);
        if (s.telecom != null) s.telecom.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
        calls.refreshOngoingPresentation(s);
    }

    static void sendRestartSdp(NativeCalls calls, State s, String type, SessionDescription description) {
        if (s.pc == null) return;
        // The restart description becomes the local one before it is sent with restart set.
        s.pc.setLocalDescription(new CallSdpObserver(calls, s, null, null), description);
        calls.signal(s, MainActivity.obj("type", type, "sdp", description.description, "restart", true));
    }

    static void applyRestartConfig(NativeCalls calls, State s, String key, JSONObject config) {
        if (calls.call != s || s.ended || s.pc == null) return;
        MediaConstraints restart = new MediaConstraints();
        // IceRestart asks WebRTC for fresh ICE credentials in the new offer.
        restart.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        applyRestartIce(calls, s, key, config, () -> s.pc.createOffer(new CallSdpObserver(calls, s, d -> sendRestartSdp(calls, s, "offer", d), null), restart));
    }

    /** Worker: asks the server to move the call to the relay (it tells the other side), then connects to it. */
    static void requestRelay(NativeCalls calls, String key, State s, String reason) {
        try {
            // The server is asked first. Only after it accepts does this side connect to the
            // relay.
            calls.activity.api.request("/calls/" + key + "/relay", "POST", MainActivity.obj("reason", reason));
            calls.ui.post(() -> calls.startRelay(s));
        } catch (NativeApi.Failure e) {
            // A refusal (403, 404 or 409) posts a step bound to s. Any other failure posts a step
            // that does not name the call.
            calls.ui.post(e.status == 403 || e.status == 404 || e.status == 409 ? new NativeCallsRunnable(calls, s, 0) : new NativeCallsActionRunnable(calls, 4));
        } catch (Exception e) {
            calls.ui.post(new NativeCallsActionRunnable(calls, 4));
        }
    }

    static void attachRemoteTrack(State s, VideoTrack track) {
        // A track arriving after the call ended, or without a remote renderer, is not shown.
        if (!s.ended && s.remote != null) track.addSink(s.remote);
    }

    static void sendOffer(NativeCalls calls, State s, SessionDescription description) {
        if (s.pc == null) return;
        // The local description is set before the offer is sent. A probe's offer goes to the probe
        // endpoint, and a call's goes through signal.
        s.pc.setLocalDescription(new CallSdpObserver(calls, s, null, null), description);
        JSONObject message = MainActivity.obj("type", "offer", "sdp", description.description);
        if (s.isProbe) calls.tellProbe(s, message); else calls.signal(s, message);
    }

    static void sendAnswer(NativeCalls calls, State s, SessionDescription description) {
        if (s.pc == null) return;
        s.pc.setLocalDescription(new CallSdpObserver(calls, s, null, null), description);
        JSONObject message = MainActivity.obj("type", "answer", "sdp", description.description);
        if (s.isProbe) { calls.tellProbe(s, message); return; }
        calls.signal(s, message);
        // Only a real call's answer starts the relay fallback clock.
        scheduleFallback(calls, s);
    }

    static void noop() {}

    static void toggleCamera(NativeCalls calls, State s, TextView label, View clicked) {
        if (calls.call != s || s.ended || s.camera == null) return;
        s.cameraOff = !s.cameraOff;
        // Turning the camera off disables the track and stops capture. Turning it on restarts
        // capture at 1280×720 and 30 fps.
        s.camera.setEnabled(!s.cameraOff);
        try {
            if (s.capturer != null) { if (s.cameraOff) s.capturer.stopCapture(); else s.capturer.startCapture(1280, 720, 30); }
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // The label names the action the next tap performs.
        label.setText(s.cameraOff ? "Camera on" : "Camera off");
    }
}
