/*
 * Runs the main screen's background syncs for chat, likes and conversation lists, profile, shared
 * language and photo upload, and hands each result to the UI thread through runOnUiThread. Every
 * background job captures the current revision as started, and the UI-side handler drops the
 * result when revision has moved on since the job began. Chat sync reads the cached snapshot from
 * EncryptedChatStore, merges the server delta into it, prunes media for removed messages, writes
 * the snapshot back and acknowledges delivery. Rendering is skipped when a new payload's
 * fingerprint matches the last one shown.
 */
package com.priletro.app;

import base.BaseActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    NativeApi api;
    EditText composer;
    /**
     * Highest message id already reported as delivered. It is volatile because fetchChatSync reads
     * and writes it from a worker thread, and it only advances when the revision is unchanged.
     */
    volatile long deliveredUpto;
    NativePages pages;
    NativeImages photoLoader;
    EncryptedChatStore store;
    final int ink = Color.rgb(30, 33, 40);
    final int muted = Color.rgb(119, 123, 133);
    /**
     * Fallback call list, used when the cached chat snapshot has no calls array.
     */
    JSONArray chatCalls = new JSONArray();
    /**
     * SystemClock.elapsedRealtime value of the last call-history fetch that finished under the
     * current revision, used to throttle refetches to one every 5000 ms.
     */
    long lastCallRefresh = 0;
    /**
     * Generation stamp: background jobs capture it as started, and every show or failed handler
     * returns early when it no longer matches.
     */
    int revision = 0;
    String tab = "discover";
    /**
     * Compared with payload.toString() in showProfileSync, so an identical profile payload is not
     * rendered again.
     */
    String profileFingerprint = "";
    String verificationChallenge = "";
    JSONObject likesPayload = new JSONObject();
    /**
     * Cleared by the list and profile handlers once a result for the current revision arrives,
     * whether it succeeded or failed.
     */
    boolean syncing = false;
    /**
     * Bitmap cache capped at 36 entries. The default LinkedHashMap keeps insertion order, so
     * adding a 37th entry evicts the one inserted first. The synchronized wrapper serializes each
     * individual call.
     */
    final Map<String, Bitmap> images = Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>() {
                @Override public boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > 36;
                }
            });
    /**
     * Compared with listSignature(payload) in showListSync to skip list renders whose content did
     * not change.
     */
    String listFingerprint = "";

    /**
     * Does network and store work and posts the outcome back with runOnUiThread. A session change
     * makes it return silently, and any other exception goes to syncChatFailed.
     */
    private void fetchChatSync(long userId, long sessionPeer, int started, boolean announce) {
        try {
            JSONObject cached = ChatSnapshot.parse(store.execute(
                    obj("user", String.valueOf(userId), "key", "chat_" + sessionPeer,
                        "action", "get")).optString("value"));
            // An empty cursor omits the since parameter. It is URL-encoded because it is placed in
            // the query string.
            String cursor = cached.optString("cursor");
            JSONObject sync = api.get("/experience/chat/" + sessionPeer + "/sync?after="
                    + ChatSnapshot.after(cached)
                    + (cursor.isEmpty() ? "" : "&since=" + URLEncoder.encode(cursor, "UTF-8")));
            JSONObject snap = ChatSnapshot.merge(cached, sync);
            JSONObject profile = api.get("/members/" + sessionPeer + "/presence");
            JSONObject typing = api.get("/chat/" + sessionPeer + "/typing");
            JSONArray calls = cached.optJSONArray("calls") != null ? cached.optJSONArray("calls") : chatCalls;
            // Example: if the last refresh was at 10000 ms and the clock now reads 14000 ms, 4000
            // is not above 5000, so the cached or fallback calls are reused.
            boolean callChange = SystemClock.elapsedRealtime() - lastCallRefresh > 5000;
            if (callChange) {
                try {
                    JSONObject ch = api.get("/calls/history?limit=100");
                    JSONArray fullCalls = ch.getJSONArray("calls");
                    calls = new JSONArray();
                    // The history is fetched for all peers, so only entries whose peer_id equals
                    // sessionPeer are kept.
                    for (int ci = 0; ci < fullCalls.length(); ci++) {
                        if (fullCalls.getJSONObject(ci).optLong("peer_id") == sessionPeer)
                            calls.put(fullCalls.getJSONObject(ci));
                    }
                    // The timestamp is only recorded for a current-revision run, so a stale job
                    // cannot suppress the refetch for the screen now shown.
                    if (started == revision) {
                        lastCallRefresh = SystemClock.elapsedRealtime();
                    }
                } catch (Exception ignored) {}
            }
            snap.put("calls", calls);
            String clearedAt = snap.optString("cleared_at", "");
            // Collects ids from three sources: the server's removed_ids, cached messages at or
            // below cleared_upto_id, and merged messages whose deleted_at is set. The set removes
            // duplicates, so each message's media is removed once. Example: with cleared_upto_id
            // 40 and cached ids 38 and 41, only 38 is added. A missing cleared_upto_id reads as 0.
            HashSet<Long> removed = new HashSet<>();
            JSONArray removedIds = sync.optJSONArray("removed_ids");
            for (int ri = 0; removedIds != null && ri < removedIds.length(); ri++)
                removed.add(removedIds.optLong(ri));
            JSONArray cachedMessages = cached.optJSONArray("messages");
            for (int ri = 0; cachedMessages != null && ri < cachedMessages.length(); ri++)
                if (cachedMessages.optJSONObject(ri).optLong("id") <= sync.optLong("cleared_upto_id"))
                    removed.add(cachedMessages.optJSONObject(ri).optLong("id"));
            for (int mi = 0; mi < snap.getJSONArray("messages").length(); mi++) {
                JSONObject m = snap.getJSONArray("messages").getJSONObject(mi);
                if (!m.isNull("deleted_at")) removed.add(m.optLong("id"));
            }
            for (Long id : removed) removeMessageMedia(userId, id);
            JSONArray msgs = snap.getJSONArray("messages");
            JSONObject extra = api.get("/experience/chat/" + sessionPeer + "/extras");
            JSONArray extras = extra.optJSONArray("messages");
            // Indexes the messages by id so extras attach in one pass. Duplicate ids keep the last
            // message.
            Map<Long, JSONObject> byId = new HashMap<>();
            for (int mi = 0; mi < msgs.length(); mi++)
                byId.put(msgs.getJSONObject(mi).optLong("id"), msgs.getJSONObject(mi));
            for (int ei = 0; extras != null && ei < extras.length(); ei++) {
                JSONObject e = extras.getJSONObject(ei);
                JSONObject m = byId.get(e.optLong("message_id"));
                // Extras whose message is deleted or absent from the snapshot are dropped.
                if (m != null && m.isNull("deleted_at")) m.put("extra", e);
            }
            // Locking store makes the session check and the write one step relative to other code
            // that locks store. After a session change the merged snapshot is discarded, and no UI
            // callback runs.
            synchronized (store) {
                // the session changed while syncing: drop the result
                if (!api.sessionToken().equals(api.token)) return;
                store.execute(obj("user", String.valueOf(userId), "key", "chat_" + sessionPeer,
                        "action", "set", "value", snap.toString()));
            }
            // Highest id among messages received by userId. Example: ids 7 (to user), 9 (from
            // user) and 12 (to user) give 12.
            long upto = 0;
            for (int mi = 0; mi < msgs.length(); mi++)
                if (msgs.getJSONObject(mi).optLong("recipient_id") == userId)
                    upto = Math.max(upto, msgs.getJSONObject(mi).optLong("id"));
            // The delivered POST is sent only when upto exceeds the last acknowledged id. A stale
            // run posts but leaves deliveredUpto unchanged, so the current run may post again.
            if (upto > deliveredUpto) {
                api.request("/chat/" + sessionPeer + "/delivered", "POST",
                        obj("upto_id", upto));
                if (started == revision) deliveredUpto = upto;
            }
            long finalUpto = upto;
            JSONArray finalCalls = calls;
            // Concatenated messages, calls and clear time form one signature that the UI side can
            // compare to detect a change.
            String sig = msgs.toString() + finalCalls.toString() + clearedAt;
            runOnUiThread(() -> showChatSync(started, profile, typing, snap, announce, sig, finalCalls,
                    msgs, finalUpto, sessionPeer));
        } catch (Exception exception) {
            runOnUiThread(() -> syncChatFailed(started, exception, announce));
        }
    }

    /**
     * Runs on the UI thread. The payload is remembered in pages even when rendering is skipped.
     */
    private void showListSync(int started, String kind, JSONObject payload) {
        if (started != revision) return;
        syncing = false;
        status(true);
        // Any kind other than "likes" is stored under "conversations".
        pages.remember(kind.equals("likes") ? "likes" : "conversations", payload);
        // skip re-rendering while the user is typing in the messages tab
        if (!listSignature(payload).equals(listFingerprint)
                && (!tab.equals("messages") || !(getCurrentFocus() instanceof EditText))) {
            try {
                // A likes payload is also kept in likesPayload, and the return stops the
                // conversation render from running.
                if (kind.equals("likes")) {
                    likesPayload = payload;
                    renderLikes(payload);
                    return;
                }
                renderConversations(payload);
            } catch (Exception e) {
                error(e);
            }
        }
    }

    /**
     * Only a NativeApi.Failure with status 401 is surfaced through error. Other failures only flip
     * the status indicator.
     */
    private void listSyncFailed(int started, Exception exception) {
        if (started != revision) return;
        syncing = false;
        status(false);
        if (exception instanceof NativeApi.Failure && ((NativeApi.Failure) exception).status == 401) error(exception);
    }

    /**
     * "likes" loads through loadLikesData, and every other kind loads conversations through
     * cachedGet.
     */
    private void fetchListSync(String kind, int started) {
        try {
            JSONObject payload;
            if (kind.equals("likes")) {
                payload = loadLikesData();
            } else {
                payload = cachedGet("/mobile/conversations", "conversations");
            }
            runOnUiThread(() -> showListSync(started, kind, payload));
        } catch (Exception exception) {
            runOnUiThread(() -> listSyncFailed(started, exception));
        }
    }

    private void showProfileSync(int started, JSONObject payload) {
        if (started != revision) return;
        syncing = false;
        status(true);
        pages.remember("page_profile", payload);
        // The whole payload string is compared, so any field change re-renders the profile.
        if (!payload.toString().equals(profileFingerprint)) {
            try {
                renderProfile(payload);
            } catch (Exception e) {
                error(e);
            }
        }
    }

    private void profileSyncFailed(int started, Exception exception) {
        if (started != revision) return;
        syncing = false;
        status(false);
        if (exception instanceof NativeApi.Failure && ((NativeApi.Failure) exception).status == 401) error(exception);
    }

    private void fetchProfileSync(int started) {
        try {
            JSONObject payload = profileData();
            runOnUiThread(() -> showProfileSync(started, payload));
        } catch (Exception exception) {
            runOnUiThread(() -> profileSyncFailed(started, exception));
        }
    }

    private void reloadSettingsForLanguage(String token) {
        // The token check stops the reload when the session changed after the fetch began, and
        // isFinishing stops it on a closing activity.
        if (!isFinishing() && token.equals(api.token)) {
            settings();
        }
    }

    private void fetchSharedLanguage(String token) {
        try {
            // Missing locale defaults to "en". Any failure, including network errors, is
            // swallowed.
            String locale = api.get("/international/settings").optString("locale", "en");
            // A locale is adopted only if it is in the supported codes, differs from the current
            // one, and the session is still the same.
            if (Arrays.asList(NativeLanguage.codes(this)).contains(locale) && !locale.equals(NativeLanguage.code(this))
                    && token.equals(api.token)) {
                NativeLanguage.save(this, locale);
                NotificationJob.refresh(this);
                runOnUiThread(() -> reloadSettingsForLanguage(token));
            }
        } catch (Exception ignored) {
            // the shared language is optional; keep the current one
        }
    }

    private void showKeyboard() {
        // Does nothing when no composer has been set.
        if (composer == null) return;
        InputMethodManager manager = (InputMethodManager) getSystemService("input_method");
        if (manager != null) {
            manager.showSoftInput(composer, 1);
        }
    }

    private static void showUploadProgress(AlertDialog dialog, ProgressBar bar, int progress, TextView label) {
        // Returns once the dialog is gone, so late progress callbacks do not touch views that are
        // no longer shown.
        if (!dialog.isShowing()) return;
        bar.setIndeterminate(false);
        bar.setProgress(progress);
        // 100 means every byte was sent and the server is still responding, so the label changes
        // from a percentage to a processing message.
        label.setText(progress == 100 ? "Processing your photo\u2026" : "Uploading " + progress + "%");
    }

    private void postUploadProgress(AlertDialog dialog, ProgressBar bar, TextView label, int progress) {
        runOnUiThread(() -> showUploadProgress(dialog, bar, progress, label));
    }

    private void photoUploaded(AlertDialog dialog, int started, boolean selfie) {
        // The dialog is dismissed before the revision check, so even a stale upload closes its own
        // dialog.
        dialog.dismiss();
        if (started != revision) return;
        // Clears the in-memory bitmaps, cached pages and photo loader so the new photo is fetched
        // fresh.
        images.clear();
        invalidatePages();
        // Copies the field to a local so the null check and clear act on the same loader.
        NativeImages loader = photoLoader;
        if (loader != null) {
            loader.clear();
        }
        String message;
        if (selfie) {
            verification();
            message = "Selfie submitted for review";
        } else {
            photos();
            message = "Photo added";
        }
        toast(message);
    }

    private void retryUpload(Uri uri, boolean selfie, String challenge, DialogInterface di, int which) {
        // The dialog arguments are ignored. It restarts the upload with the same uri, mode and
        // challenge.
        uploadPhoto(uri, selfie, challenge);
    }

    private void photoUploadFailed(AlertDialog dialog, int started, Exception exception, Uri uri, boolean selfie,
            String challenge) {
        dialog.dismiss();
        // Does not open a retry dialog for a stale upload or a finishing activity.
        if (started != revision || isFinishing()) return;
        AlertDialog.Builder builder = new NativeAlertDialogBuilder(this).setTitle("Photo not uploaded");
        String message = exception.getMessage() == null ? "Check your connection and retry." : exception.getMessage();
        builder.setMessage(message)
                .setPositiveButton("Retry", (di, which) -> retryUpload(uri, selfie, challenge, di, which))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Decodes twice from the uri: first bounds only, to choose a sample size, then the actual
     * sampled bitmap. The stream must be reopened between the two passes.
     */
    private void uploadPhotoInBackground(Uri uri, boolean selfie, String challenge, AlertDialog dialog,
            ProgressBar bar, TextView label, int started) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream stream = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(stream, null, options);
            }
            options.inJustDecodeBounds = false;
            // double the sample size until the longer side fits 1600 px
            while (Math.max(options.outWidth, options.outHeight) / Math.max(1, options.inSampleSize) > 1600) {
                // Example: 4000x3000 starts with inSampleSize 0, which the loop treats as 1. 4000
                // is above 1600, so it becomes 2. 2000 is still above, so it becomes 4. 1000 fits,
                // giving roughly 1000x750. Unreadable bounds leave outWidth at -1, which skips the
                // loop.
                options.inSampleSize = options.inSampleSize == 0 ? 2 : options.inSampleSize * 2;
            }
            Bitmap bitmap;
            try (InputStream stream = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            }
            // decodeStream returns null for data it cannot decode, so this throws and the failure
            // dialog shows the message.
            if (bitmap == null) {
                throw new IOException("Choose a valid photo");
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            bitmap.recycle();
            // The 2000000-byte limit applies to the compressed JPEG, before Base64 enlarges it.
            if (stream.size() > 2000000) {
                throw new IOException("Choose a smaller photo (up to 2 MB)");
            }
            // 2 = Base64.NO_WRAP
            String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), 2);
            // The selfie upload carries the challenge from the current verification round.
            // Progress callbacks are moved onto the UI thread.
            api.bytes(selfie ? "/experience/verification" : "/gallery", "POST",
                    selfie ? obj("data_url", dataUrl, "challenge", challenge) : obj("data_url", dataUrl),
                    progress -> postUploadProgress(dialog, bar, label, progress));
            runOnUiThread(() -> photoUploaded(dialog, started, selfie));
        } catch (Exception exception) {
            runOnUiThread(() -> photoUploadFailed(dialog, started, exception, uri, selfie, challenge));
        }
    }

    private void backToProfile() {
        navigate("profile");
    }

    private JSONObject loadVerification() throws IOException, JSONException {
        return api.get("/experience/verification");
    }

    private JSONObject requestVerificationChallenge() throws IOException, JSONException {
        return api.request("/experience/verification/challenge", "POST", obj());
    }

    private void chooseSelfie(DialogInterface di, int which) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.setType("image/*");
        intent.addCategory("android.intent.category.OPENABLE");
        startActivityForResult(intent, 62);
    }

    private void showVerificationChallenge(JSONObject payload) throws JSONException {
        // Kept in the field so the later selfie upload can send the same challenge. getString
        // throws if it is missing.
        verificationChallenge = payload.getString("challenge");
        new NativeAlertDialogBuilder(this).setTitle("Selfie code: " + verificationChallenge)
                .setMessage(str(payload, "instructions") + "\n\nChoose your new selfie within 15 minutes.")
                .setPositiveButton("Choose selfie", this::chooseSelfie).setNegativeButton("Cancel", null).show();
    }

    private void startVerification() {
        // The challenge request runs through async, and its result opens the dialog.
        async(this::requestVerificationChallenge, this::showVerificationChallenge);
    }

    private void renderVerification(LinearLayout body, JSONObject payload) {
        body.addView(text("Status: " + str(payload, "status"), 18, ink));
        body.addView(text(str(payload, "note"), 15, muted));
        body.addView(text("A reviewer compares your new selfie with your public photos. This is photo review, not an identity or background check.",
                14, muted));
        // The start button only appears when the status is neither pending nor approved.
        if (!str(payload, "status").equals("pending") && !str(payload, "status").equals("approved")) {
            body.addView(primary("Start photo verification", this::startVerification));
        }
    }

    /**
     * Gets the attachment's bytes through offlineBytes under the key file_<id> and writes them to
     * the user-chosen uri. It returns an empty object only to fit the async callback shape.
     */
    private JSONObject writeAttachment(long messageId, Uri uri) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = offlineBytes("/experience/messages/" + messageId + "/file", "file_" + messageId);
        try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
            stream.write(bytes);
        }
        return obj();
    }

    private void attachmentSaved(JSONObject payload) {
        toast("File saved");
    }

    /**
     * Builds a JSONObject from alternating keys and values. An odd count overruns the array and a
     * non-String key fails the cast, and both are rethrown as IllegalArgumentException.
     */
    public static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
