/*
 * Holds the app's shared screen state: views, service handles, session JSON, indices and
 * timestamps that the activity's methods read and update. The poll runnable drives background sync
 * on a 2-second tick. Each tick first handles pending deletion and departed-peer notices, then
 * advances any Google flow. When online, and either active or in a call, it syncs the open chat or
 * the list/profile screens, throttles heartbeats and notification refreshes, and always re-posts
 * itself.
 */
package com.priletro.app;

import base.BaseActivity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Task produces a JSONObject and may throw any exception; Done consumes such a result and may
     * throw only IOException or JSONException.
     */
    public interface Task { JSONObject run() throws Exception; }
    public interface Done { void accept(JSONObject result) throws IOException, JSONException; }
    static final String LEGAL_VERSION = "2026-10-26";

    /**
     * Pairs an input field with a String-to-String map; the constructor stores both references
     * directly, without copying either.
     */
    public static final class SignupCountryPicker {
        final AutoCompleteTextView input;
        final Map<String, String> codeByName;
        public SignupCountryPicker(AutoCompleteTextView input, Map<String, String> codeByName) {
            this.input = input;
            this.codeByName = codeByName;
        }
    }
    NativeApi api;
    NativePages pages;
    NativeCalls calls;
    AppUpdater updater;
    String origin;
    DancingWelcome welcome;
    TextView loginStatus;
    TextView googleButton;
    TextView googleSignupPhotoButton;
    ImageView googleSignupPhotoPreview;
    JSONObject googleSignupResult;
    TextView live;

    Runnable backAction;
    LinearLayout root;
    LinearLayout nav;
    LinearLayout top;
    LinearLayout body;
    androidx.recyclerview.widget.RecyclerView chatList;
    ChatMessageAdapter chatAdapter;
    LinearLayout messages;
    ScrollView messageScroll;
    FrameLayout callOverlayHost;
    TextView presence;
    TextView typingIndicator;
    TextView peerStatus;
    EditText composer;
    View emojiPanel;
    EncryptedChatStore store;
    NativeImages photoLoader;
    EncryptedMediaStore mediaStore;
    NativeVoiceNotes voiceNotes;
    LinearLayout ongoingCallBanner;
    TextView ongoingCallLabel;
    boolean skipSharedLanguagePull = false;
    /**
     * Fixed colours built as opaque RGB ints.
     */
    final int pink = Color.rgb(255, 68, 93);
    final int ink = Color.rgb(30, 33, 40);
    final int muted = Color.rgb(119, 123, 133);
    final int line = Color.rgb(233, 235, 239);
    int chatPaintGeneration = 0;
    String chatClearedAt = "";
    JSONArray chatCalls = new JSONArray();
    long lastCallRefresh = 0;
    boolean offlineMode = false;
    JSONObject me = new JSONObject();
    JSONObject extended = new JSONObject();
    JSONObject privacy = new JSONObject();
    JSONArray deck = new JSONArray();
    int deckIndex = 0, photoIndex = 0, revision = 0;
    long peerId = 0;
    String tab = "discover", screen = "login", peerName = "", chatFingerprint = "", profileFingerprint = "";
    String verificationChallenge = "";
    String likesTab = "received";
    String googleSignupPhotoData = "";
    SwipeMotion cardMotion;
    JSONObject likesPayload = new JSONObject();
    Handler handler = new Handler();
    /**
     * These timestamps are compared with SystemClock.elapsedRealtime in poll, so starting at 0
     * lets the first tick fire each throttled step at once unless the device booted less than 15
     * seconds ago.
     */
    boolean active = false, syncing = false, swiping = false; long lastHeartbeatAt = 0, lastListAt = 0, lastProfileAt = 0, lastNotificationAt = 0;
    boolean localDeletionPurge = false;
    boolean googleSignupPhotoPreparing = false;
    long attachmentPeer = 0, downloadMessage = 0;
    String downloadName = "attachment";
    /**
     * A single worker thread, so submitted tasks run one at a time in submission order.
     */
    final ExecutorService typingWork = Executors.newSingleThreadExecutor();
    /**
     * deliveredUpto is volatile so a write on one thread is visible to reads on another.
     */
    boolean typingSent = false; long typingLast = 0; volatile long deliveredUpto = 0; long readUpto = 0;
    final Runnable stopTyping = new MainActivityActionRunnable(this, 7);

    // Small bitmap cache that drops the oldest entry once it holds more than 36 images.
    final Map<String, Bitmap> images = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>() {
        // LinkedHashMap keeps insertion order here, not access order, so "oldest" means first
        // inserted; the 37th distinct put returns true and evicts the first key.
        @Override public boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 36;
        }
    });
    // Periodic sync loop, rescheduled every 2 seconds.
    final Runnable poll = new Runnable() { public void run() {
        long now = SystemClock.elapsedRealtime();
        // A consumed deletion notice skips all other work this tick, but the runnable is still
        // rescheduled below.
        if (!consumeRemoteDeletionNotice()) { consumeDepartedPeerNotice();
            if (active && googleFlow != null) pollGoogle();
            // An active call keeps polling running even when the activity is not active.
            if (internetAvailable() && (active || (calls != null && calls.call != null))) {
                // Sync needs both a non-empty token and a positive user id; optLong returns 0 when
                // "id" is absent.
                if (!api.token.isEmpty() && me.optLong("id") > 0) {
                    if (calls != null) calls.poll();
                    // An open chat takes priority, so the list and profile refreshes only run when
                    // peerId is 0 or less.
                    if (peerId > 0) syncChat(false);
                    else if (screen.equals("messages") || screen.equals("likes")) {
                        // With lastListAt at 3000, a tick at 7000 skips the list sync and one at
                        // 8000 runs it.
                        if (now - lastListAt >= 5000) { lastListAt = now; syncList(); }
                    } else if (screen.equals("profile") && now - lastProfileAt >= 30000) {
                        lastProfileAt = now; syncProfile();
                    }
                    if (now - lastHeartbeatAt >= 15000) {
                        lastHeartbeatAt = now; heartbeat();
                    }
                    if (now - lastNotificationAt >= 15000) {
                        lastNotificationAt = now; NotificationJob.refresh(MainActivity.this);
                    }
                }
            }
        }
        // Posted on every run regardless of branch, so the loop keeps going until its callbacks
        // are removed.
        handler.postDelayed(this, 2000);
    }};






    /**
     * A null googleFlow means no Google flow is in progress, and poll skips pollGoogle.
     */
    JSONObject googleFlow = null;
    long googleExpires = 0, googleRetryAt = 0; boolean googlePolling = false, googleStarting = false;
    String listFingerprint = "";
    JSONObject pending = null; boolean messageSending = false;
    /**
     * The wrapper synchronizes single calls such as add and contains; iterating still needs a
     * manual lock on the set.
     */
    final Set<String> revokedMedia = Collections.synchronizedSet(new HashSet<String>());
}
