/*
 * Runs the app's main screen: Google sign-in and signup, likes and match-request actions,
 * notifications, chat messages and media, and the profile gallery. Each user action is a small
 * handler that does its network or store work off the UI thread through async or load and applies
 * the result back on it. Background results carry the revision value captured when they started
 * and are dropped once revision has moved on, so a late reply never redraws a screen the user has
 * left. Actions that change what a photo or list shows clear the images cache, photoLoader and the
 * matching pages entry before reloading.
 */
package com.priletro.app;

import base.BaseActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * pink tints accents and the sign-in tab toolbar; ink marks unread notification text and muted
     * marks read or secondary text.
     */
    final int pink = Color.rgb(255, 68, 93), ink = Color.rgb(30,33,40), muted = Color.rgb(119,123,133);
    /**
     * offlineMode follows the "_offline" flag of the last conversations payload; chatClearedAt and
     * chatCalls are filled from a stored chat snapshot before its messages render.
     */
    NativeApi api; String origin; EditText composer; View emojiPanel; String chatClearedAt = ""; JSONArray chatCalls = new JSONArray(); boolean offlineMode = false;
    /**
     * revision works as a generation counter: background callbacks compare the value they captured
     * with it and do nothing on a mismatch. googleSignupPhotoData is sent only when non-empty, and
     * googleSignupPhotoPreparing blocks signup while it is true.
     */
    JSONObject me = new JSONObject(); int revision = 0; String chatFingerprint = ""; EncryptedChatStore store; EncryptedMediaStore mediaStore; NativePages pages; NativeVoiceNotes voiceNotes; NativeCalls calls; AppUpdater updater; TextView googleButton; JSONObject googleSignupResult; String googleSignupPhotoData = ""; JSONObject likesPayload = new JSONObject(); NativeImages photoLoader; boolean googleSignupPhotoPreparing = false;
    /**
     * Bitmap cache shared across threads through the synchronized wrapper; with access order
     * false, eviction follows insertion order, not last use.
     */
    final Map<String, Bitmap> images = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, .75f, false) {
        @Override public boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // Keeps at most 36 bitmaps: adding a 37th drops the one inserted first.
            return size() > 36;
        }
    });

    /**
     * googleExpires is an epoch-millisecond deadline set ten minutes after startGoogleFlow runs;
     * listFingerprint is reset to empty after every like action.
     */
    JSONObject googleFlow = null; long googleExpires = 0; String listFingerprint = "";

    /**
     * Work run off the UI thread; the JSONObject it returns is handed to a Done on the UI thread,
     * and any exception it throws goes to the error or retry path.
     */
    public interface Task {
        JSONObject run() throws Exception;
    }

    public interface Done {
        void accept(JSONObject result) throws IOException, JSONException;
    }

    /**
     * Pairs the country text box with its display-name-to-code map; signupCountryCodeOrEmpty reads
     * it when checking that a city reply still fits the chosen country.
     */
    public static final class SignupCountryPicker {
        final AutoCompleteTextView input;
        final Map<String, String> codeByName;

        public SignupCountryPicker(AutoCompleteTextView input, Map<String, String> codeByName) {
            this.input = input;
            this.codeByName = codeByName;
        }
    }

    private void openGoogleCustomTab(Uri uri, JSONObject flow) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Bundle bundle = new Bundle();
        // Putting the session extra, even as null, is what asks a Custom Tabs browser to open the
        // page as a custom tab instead of a plain browser window.
        bundle.putBinder("android.support.customtabs.extra.SESSION", null);
        bundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", pink);
        intent.putExtras(bundle);
        // NO_HISTORY keeps the sign-in page out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Re-enables the Google button so a cancelled sign-in can be started again.
        if (googleButton != null) googleButton.setEnabled(true);
        loginFeedback("Choose your Google account to continue.", false);
        startActivity(intent);
    }

    private void startGoogleFlow(JSONObject flow) throws java.io.IOException, JSONException {
        // 600_000 ms is ten minutes; the same deadline goes into the saved pending record.
        googleFlow = flow; googleExpires = System.currentTimeMillis() + 600_000;
        Uri authorizationUri = Uri.parse(flow.getString("authorization_url"));
        // The authorization address must be https on accounts.google.com; any other address fails
        // here, before anything is saved or opened.
        if (!"https".equals(authorizationUri.getScheme()) || !"accounts.google.com".equals(authorizationUri.getHost())) throw new java.io.IOException("Unexpected Google authorization address");
        // The pending record bundles the flow, origin and expiry so they survive the trip through
        // the external browser.
        String pending = obj("flow", flow, "origin", origin, "expires", googleExpires).toString();
        async(() -> {
            // commit() writes synchronously and reports success, which is why it runs inside
            // async; a failed write throws, so the tab never opens without saved state.
            if (!getSharedPreferences("google", MODE_PRIVATE).edit().putString("pending", pending).commit()) throw new java.io.IOException("Could not save the secure sign-in state");
            return obj();
        }, result -> openGoogleCustomTab(authorizationUri, result));
    }

    private void pickSignupPhoto() { pickGoogleSignupPhoto(); }

    private JSONObject createGoogleAccount(JSONObject flow, CheckBox terms, EditText dob, Spinner gender) throws java.io.IOException, JSONException {
        // The ticket comes from the Google flow; terms acceptance is sent as the checkbox's
        // current state and gender as the spinner's selected value.
        JSONObject payload = obj("ticket", flow.getString("ticket"), "terms_accepted", terms.isChecked(), "terms_version", "2026-10-26", "privacy_version", "2026-10-26", "date_of_birth", dob.getText().toString(), "gender", selectedValue(gender));
        // The photo is optional and is only added once preparation has produced a data URL.
        if (!googleSignupPhotoData.isEmpty()) payload.put("photo_data_url", googleSignupPhotoData);
        return api.request("/auth/google/native-signup", "POST", payload);
    }

    private void finishGoogleSignup(JSONObject result) throws JSONException {
        // Signup state is cleared before boot so a later signup never reuses this photo or result.
        googleSignupResult = null; googleSignupPhotoData = "";
        // The token is set before boot so boot runs with the new account's session.
        api.token = result.getString("access_token");
        toast("Account created successfully.");
        boot();
    }

    private void validateGoogleSignup(EditText dob, Spinner gender, JSONObject flow, CheckBox terms) {
        // Checks run in order: birthday, then gender, then photo preparation; the first failure
        // stops and no request is sent.
        if (dob.getText().toString().trim().isEmpty()) { dob.setError("Select your birthday."); dob.requestFocus(); return; }
        // Position 0 is the spinner's placeholder, so it counts as no gender chosen.
        if (gender.getSelectedItemPosition() == 0) { toast("Choose your gender to continue."); return; }
        if (googleSignupPhotoPreparing) { toast("Wait for the photo to finish preparing."); return; }
        async(() -> createGoogleAccount(flow, terms, dob, gender), this::finishGoogleSignup);
    }

    private static void bindEnabledToCheckbox(TextView button, CompoundButton checkbox, boolean enabled) {
        button.setEnabled(enabled);
    }

    private void showLoginScreen() {
        showLogin();
    }
    private void refreshStatusOnline(int runRevision) {
        // Only updates the status if no newer screen has started since the heartbeat was sent.
        if (runRevision == revision) status(true);
    }
    private void refreshStatusOffline(int runRevision) {
        if (runRevision == revision) status(false);
    }
    /**
     * Blocks on the network, so it must run off the UI thread; any failure, including a
     * non-success reply, shows the offline status.
     */
    private void sendHeartbeat(int runRevision) {
        try {
            api.request("/presence/heartbeat", "POST", obj());
            runOnUiThread(() -> refreshStatusOnline(runRevision));
        } catch (Exception ignored) {
            runOnUiThread(() -> refreshStatusOffline(runRevision));
        }
    }
    private void returnToSettings() {
        settings();
    }

    private JSONObject sendSupportTicket(Spinner category, EditText message) throws java.io.IOException, JSONException {
        return api.request("/experience/tickets", "POST", obj("category", selectedValue(category), "message", message.getText().toString()));
    }

    private void onSupportTicketSent(JSONObject ignored) {
        toast("Request sent");
        settings();
    }

    private void submitSupportTicket(Spinner category, EditText message) {
        async(() -> sendSupportTicket(category, message), this::onSupportTicketSent);
    }

    /**
     * Adapts a Runnable to a click-listener shape; the clicked view is ignored.
     */
    private static void runOnClick(Runnable runnable, View ignored) {
        runnable.run();
    }
    private void returnToSettingsLegal() {
        settings();
    }
    private void showTermsDocument() {
        showLegalDocument("terms");
    }
    private void showPrivacyDocument() {
        showLegalDocument("privacy");
    }
    private void showGuidelinesDocument() {
        showLegalDocument("community-guidelines");
    }
    private JSONObject requestLikeAction(String url) throws java.io.IOException, JSONException {
        return api.request(url, "POST", obj());
    }

    private void onLikeActionDone(String successMessage, JSONObject ignored) {
        // Clears cached bitmaps, the photo loader and the saved likes page so the reload cannot
        // show stale pictures or rows.
        images.clear();
        if (photoLoader != null) photoLoader.clear();
        pages.forget("likes");
        // Emptying the fingerprint means the reloaded list is not compared with the list from
        // before the action.
        listFingerprint = "";
        toast(successMessage);
        loadLikes();
    }

    private void onLikeMemberClick(String title, JSONObject item, View ignored) {
        // Rows in the blocked list do not open profile details.
        if (!title.equals("blocked")) details(item.optLong("id"));
    }

    private void openLikeChat(JSONObject item) {
        openChat(item.optLong("id"), str(item, "full_name"));
    }

    private void reloadLikes() {
        loadLikes();
    }

    private void confirmUnmatchLike(JSONObject item) {
        confirmUnmatch(item.optLong("id"), str(item, "full_name"), this::reloadLikes);
    }

    private void acceptMatchRequest(JSONObject item) {
        // optLong returns 0 when the item has no id, so a malformed row would post to id 0.
        likeAction("/community/requests/" + item.optLong("id") + "/accept", "Match request accepted");
    }

    private void rejectMatchRequest(JSONObject item) {
        likeAction("/community/requests/" + item.optLong("id") + "/reject", "Match request declined");
    }

    private void blockFromRequests(JSONObject item) {
        blockFromLikes(item);
    }

    private void cancelMatchRequest(JSONObject item) {
        likeAction("/community/requests/" + item.optLong("id") + "/cancel", "Match request cancelled");
    }

    private void blockFromSentRequests(JSONObject item) {
        blockFromLikes(item);
    }

    private void undoPass(JSONObject item) {
        likeAction("/community/passed/" + item.optLong("id") + "/cancel", "Pass undone; profile can appear in Discover again");
    }

    private void undoReject(JSONObject item) {
        likeAction("/community/rejected/" + item.optLong("id") + "/cancel", "Member can appear in Discover again");
    }

    private void blockFromPassed(JSONObject item) {
        blockFromLikes(item);
    }

    private void unblockMember(JSONObject item) {
        likeAction("/users/" + item.optLong("id") + "/unblock", "Member unblocked");
    }

    private void onLoadDone(int runRevision, LinearLayout host, LinearLayout spinnerRow, Done done, JSONObject result) {
        // A stale or finishing run is dropped, leaving its spinner row untouched.
        if (runRevision != revision || isFinishing()) return;
        host.removeView(spinnerRow);
        // Exceptions thrown by the Done callback are reported through error instead of crashing
        // the UI thread.
        try { done.accept(result); } catch (Exception e) { error(e); }
    }

    private void removeLoadingAndReload(LinearLayout host, LinearLayout spinnerRow, Task task, Done done) {
        // Retry removes the old spinner row before starting a fresh load of the same task and
        // callback.
        host.removeView(spinnerRow);
        load(task, done);
    }

    private void showLoadError(int runRevision, LinearLayout spinnerRow, Exception e, LinearLayout host, Task task, Done done) {
        if (runRevision != revision || isFinishing()) return;
        // The spinner row is reused as the error container, keeping the message where the content
        // would have appeared.
        spinnerRow.removeAllViews();
        // A 401 goes straight to error instead of offering a retry box.
        if (e instanceof NativeApi.Failure && ((NativeApi.Failure) e).status == 401) { error(e); return; }
        LinearLayout errorBox = column();
        errorBox.addView(text("Could not load. Check your connection.", 14, muted));
        errorBox.addView(button("Retry", () -> removeLoadingAndReload(host, spinnerRow, task, done)));
        spinnerRow.addView(errorBox);
    }

    /**
     * Runs on a worker thread; success and failure are both posted back to the UI thread with the
     * revision captured at the start.
     */
    private void runLoadTask(Task task, int runRevision, LinearLayout host, LinearLayout spinnerRow, Done done) {
        try {
            JSONObject result = task.run();
            runOnUiThread(() -> onLoadDone(runRevision, host, spinnerRow, done, result));
        } catch (Exception e) {
            runOnUiThread(() -> showLoadError(runRevision, spinnerRow, e, host, task, done));
        }
    }

    private JSONObject fetchConversations() throws java.io.IOException, JSONException {
        return api.get("/mobile/conversations");
    }

    private void onConversationsLoaded(JSONObject data) throws JSONException {
        // The "_offline" flag marks data served without the network; it drives both offlineMode
        // and the status indicator.
        offlineMode = data.optBoolean("_offline");
        renderConversations(data);
        status(!offlineMode);
    }

    private JSONObject fetchLikesData() throws java.io.IOException, JSONException {
        return loadLikesData();
    }

    private void onLikesLoaded(JSONObject data) {
        likesPayload = data;
        renderLikes(data);
        status(!data.optBoolean("_offline"));
    }

    /** Applies an asynchronous city suggestion only if its captured context still matches the live form state. */
    private void applyCityResult(AutoCompleteTextView ac, long runRevision, String country, SignupCountryPicker picker, String requestedCity, ArrayAdapter<String> adapter, ArrayList<String> names) {
        // All of these must still hold: the activity is alive, the box's Long tag equals the
        // request's revision, the country code is unchanged and the trimmed text equals the
        // queried city. For example, a reply for "Par" that arrives after the user has typed
        // "Pari" is dropped.
        if (!isFinishing() && ac.getTag() instanceof Long && (Long) ac.getTag() == runRevision && country.equals(signupCountryCodeOrEmpty(picker)) && requestedCity.equals(ac.getText().toString().trim())) {
            adapter.clear();
            adapter.addAll(names);
            adapter.notifyDataSetChanged();
            // The dropdown opens only while the box has focus and there is at least one name.
            if (ac.hasFocus() && !names.isEmpty()) ac.showDropDown();
        }
    }

    private void fetchSignupCities(String url, AutoCompleteTextView ac, long runRevision, String country, SignupCountryPicker picker, String requestedCity, ArrayAdapter<String> adapter) {
        try {
            JSONArray cities = api.get(url).optJSONArray("cities");
            ArrayList<String> names = new ArrayList<>();
            // A missing "cities" array gives an empty list, which still clears the adapter.
            for (int i = 0; cities != null && i < cities.length(); i++) {
                JSONObject city = cities.optJSONObject(i);
                // Entries that are null or have an empty or missing name are skipped.
                if (city != null && !city.optString("name").isEmpty()) names.add(city.optString("name"));
            }
            // Network or parse failures are swallowed and leave the current suggestions as they
            // are.
            runOnUiThread(() -> applyCityResult(ac, runRevision, country, picker, requestedCity, adapter, names));
        } catch (Exception ignored) {
        }
    }

    /** Clears the store for user "0" and, for a known user id, that user's store and saved media. */
    private void clearLocalData(long userId) {
        try {
            // Holding the store lock keeps other locked store work from running between the
            // clears.
            synchronized (store) {
                store.execute(obj("user", "0", "action", "clear"));
                // For a user id of 0 or below, only the user "0" store is cleared and no media is
                // touched.
                if (userId > 0) {
                    store.execute(obj("user", String.valueOf(userId), "action", "clear"));
                    mediaStore.clear(userId);
                }
            }
        } catch (Exception ignored) { }
    }

    private static int compareTimelineTime(Map times, JSONObject first, JSONObject second) {
        // Both objects must have entries in times; a missing entry would unbox null and throw.
        return Long.compare((Long) times.get(first), (Long) times.get(second));
    }

    private JSONObject patchMessage(JSONObject message, EditText input) throws java.io.IOException, JSONException {
        return api.request("/chat/messages/" + message.optLong("id"), "PATCH", obj("message", input.getText().toString()));
    }

    private void onMessagePatched(AlertDialog dialog, JSONObject ignored) {
        dialog.dismiss();
        syncChat(true);
    }

    private void submitMessageEdit(JSONObject message, EditText input, AlertDialog dialog, View ignored) {
        async(() -> patchMessage(message, input), result -> onMessagePatched(dialog, result));
    }

    private void wireEditSaveButton(AlertDialog dialog, JSONObject message, EditText input, DialogInterface ignored) {
        // Replacing the listener after show stops the dialog's automatic dismissal, so it closes
        // only when the PATCH succeeds.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                v -> submitMessageEdit(message, input, dialog, v));
    }

    private JSONObject deleteMessageRequest(JSONObject message, String deletionMode) throws java.io.IOException, JSONException {
        // The scope is "everyone" when the chosen option's text ends in "everyone", otherwise
        // "me".
        JSONObject response = api.request("/chat/messages/" + message.optLong("id"), "DELETE", obj("scope", deletionMode.endsWith("everyone") ? "everyone" : "me"));
        // Local media is removed only after the DELETE returns; a failed request throws first and
        // leaves the file in place.
        removeMessageMedia(me.optLong("id"), message.optLong("id"));
        return response;
    }

    private void onMessageDeleted(JSONObject ignored) {
        syncChat(true);
    }

    private void submitMessageDelete(JSONObject message, String deletionMode, DialogInterface ignored, int ignoredWhich) {
        async(() -> deleteMessageRequest(message, deletionMode), this::onMessageDeleted);
    }

    private void showMessageOptionsMenu(String[] options, JSONObject message, DialogInterface ignored, int which) {
        String choice = options[which];
        // Every option other than "Edit message" is treated as a delete choice, and its text
        // becomes both the dialog title and the scope source.
        if (choice.equals("Edit message")) {
            LinearLayout editBox = column();
            EditText input = field(editBox, "Message", str(message, "message"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Save starts with a null listener; the show listener wires the real one.
            AlertDialog editDialog = new NativeAlertDialogBuilder(this).setTitle("Edit message").setView(editBox).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
            editDialog.setOnShowListener(d -> wireEditSaveButton(editDialog, message, input, d));
            editDialog.show();
        } else new NativeAlertDialogBuilder(this)
                .setTitle(choice + "?")
                .setPositiveButton("Delete", (d, w) -> submitMessageDelete(message, choice, d, w))
                .setNegativeButton("Cancel", null).show();
    }

    private void announceTypingStopped() {
        announceTyping(false);
    }
    private void markNotificationGroupRead(long notificationId) {
        try {
            api.request("/experience/notification-group/" + notificationId + "/read", "POST", obj());
            // The refresh runs only after the read request succeeds; any failure is ignored.
            NotificationJob.refresh(this);
        } catch (Exception ignored) {}
    }
    private void openProfileFromNotifications() {
        navigate("profile");
    }

    private JSONObject markAllNotificationsRead() throws java.io.IOException, JSONException {
        return api.request("/notifications/read-all", "POST", obj());
    }

    private void reloadNotifications(JSONObject ignored) {
        notifications();
    }

    private void loadNotificationsScreen() {
        // Marks everything read first, then redraws, so the list shows the updated read flags.
        async(this::markAllNotificationsRead, this::reloadNotifications);
    }

    private JSONObject fetchNotifications() throws java.io.IOException, JSONException {
        return api.get("/notifications");
    }

    private void renderNotificationRows(LinearLayout list, JSONObject body) throws JSONException {
        // getJSONArray throws when "notifications" is missing; that exception goes to the caller.
        JSONArray rows = body.getJSONArray("notifications");
        if (rows.length() == 0) list.addView(text("You’re all caught up.", 16, muted));
        for (int index = 0; index < rows.length(); index++) {
            JSONObject notification = rows.getJSONObject(index);
            // Read notifications are drawn in muted and unread ones in ink.
            list.addView(text(str(notification, "message"), 16, notification.optBoolean("is_read") ? muted : ink));
            divider(list);
        }
    }
    private void openProfileFromOffline() {
        navigate("profile");
    }
    private JSONObject clearMediaRequest() throws java.io.IOException {
        // Media clearing holds the store lock, like clearLocalData.
        synchronized (store) { mediaStore.clear(me.optLong("id")); }
        return obj();
    }

    private void onMediaCleared(JSONObject ignored) {
        images.clear(); invalidatePages(); if (photoLoader != null) photoLoader.clear();
        toast("Downloaded media cleared");
    }

    private void loadAfterClearChoice(DialogInterface ignored, int ignoredWhich) {
        load(this::clearMediaRequest, this::onMediaCleared);
    }

    private void confirmClearMedia() {
        // The dialog's buttons arrive as d and w, which loadAfterClearChoice ignores.
        new NativeAlertDialogBuilder(this).setTitle("Clear saved media?").setMessage("Photos and files will need to be downloaded again. Your messages and drafts stay saved.").setPositiveButton("Clear", (d,w)-> loadAfterClearChoice(d, w)).setNegativeButton("Cancel", null).show();
    }
    private void installUpdateReady() {
        updater.installReady();
    }
    private void openDetailsFromChat(long memberId) {
        details(memberId);
    }

    private void navigateFromChat(String page) {
        navigate(page);
    }

    private void onChatMenuChoice(long memberId, String memberName, DialogInterface ignored, int which) {
        // Index 0 opens conversation starters, 1 opens report or block, and any other index
        // deletes the chat.
        if (which == 0) chatStarters(memberId);
        else if (which == 1) safety(memberId, memberName);
        else deleteConversation(memberId, memberName);
    }

    private void showChatMenu(long memberId, String memberName) {
        new NativeAlertDialogBuilder(this).setItems(new String[]{"Conversation starters", "Report or block", "Delete all chat"},
                (d, which) -> onChatMenuChoice(memberId, memberName, d, which)).show();
    }
    private void startAudioCall(long memberId) {
        calls.start(memberId, false);
    }
    private void startVideoCall(long memberId) {
        calls.start(memberId, true);
    }
    private void toggleEmojiFromChat() {
        toggleEmojiPanel();
    }
    private void hideEmojiPanel(View ignored) {
        if (emojiPanel != null) emojiPanel.setVisibility(View.GONE);
    }
    private void startVoiceRecording() {
        voiceNotes.record();
    }
    private void pickChatAttachmentAction() {
        pickChatAttachment();
    }
    private void sendMessageAction() {
        sendMessage();
    }
    private void onChatDataLoaded(int runRevision, JSONObject snapshot, JSONObject draft) {
        // A reply from an earlier chat screen is ignored.
        if (runRevision != revision) return;
        try {
            String data = snapshot.optString("value");
            // The snapshot is applied only when nothing is rendered yet (empty fingerprint) and
            // the stored value is neither empty nor the literal "null".
            if (chatFingerprint.isEmpty() && !data.isEmpty() && !data.equals("null")) {
                JSONObject chat = ChatSnapshot.parse(data);
                chatClearedAt = chat.optString("cleared_at", "");
                chatCalls = chat.optJSONArray("calls") == null ? new JSONArray() : chat.optJSONArray("calls");
                renderMessages(chat.getJSONArray("messages"));
            }
            // The draft fills the composer only when it is empty, so text typed while the store
            // loaded is kept; a stored literal "null" becomes empty.
            if (composer.length() == 0) composer.setText(draft.optString("value", "").replaceAll("^null$", ""));
        } catch (Exception ignored) { }
    }

    private void loadChatFromStore(String userId, long matchId, int runRevision) {
        try {
            // Snapshot and draft use the keys "chat_" and "draft_" plus the match id, within the
            // given user's store.
            JSONObject chat = store.execute(obj("user", userId, "key", "chat_" + matchId, "action", "get"));
            JSONObject draft = store.execute(obj("user", userId, "key", "draft_" + matchId, "action", "get"));
            // If either read throws, nothing is posted and the chat stays as it is.
            runOnUiThread(() -> onChatDataLoaded(runRevision, chat, draft));
        } catch (Exception ignored) {
        }
    }

    private JSONObject fetchChatMedia(long messageId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Bytes are Base64 encoded with NO_WRAP so they fit in a single JSON string;
        // openChatMediaFile decodes with the same flag.
        return obj("bytes", Base64.encodeToString(offlineBytes("/experience/messages/" + messageId + "/file", "file_" + messageId), Base64.NO_WRAP));
    }

    private void openChatMediaFile(String mediaId, JSONObject data) throws JSONException {
        SavedMedia.open(this, Base64.decode(data.getString("bytes"), Base64.NO_WRAP), mediaId);
    }
    private static WindowInsets applyPageInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        // Bottom padding takes the larger of the navigation bar and keyboard; for example a
        // 48-pixel bar and an 800-pixel keyboard give 800.
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
        // Returning CONSUMED stops child views from applying these insets again.
        return WindowInsets.CONSUMED;
    }
    private boolean onPersonLongClick(JSONObject person, View ignored) {
        conversationOptions(person.optLong("id"), str(person, "full_name"));
        // Returning true consumes the long press so a click is not also delivered.
        return true;
    }

    private void onPersonClick(boolean isChat, JSONObject person, View ignored) {
        // Chat rows open the conversation; other rows open the member's details.
        if (isChat) openChat(person.optLong("id"), str(person, "full_name")); else details(person.optLong("id"));
    }

    private void openProfileFromPhotos() {
        navigate("profile");
    }

    private void pickPhotoAction() {
        pickPhoto();
    }

    private JSONObject fetchGallery() throws java.io.IOException, JSONException {
        return api.get("/gallery/" + me.optLong("id"));
    }

    private JSONObject setProfilePhotoRequest(long photoId) throws java.io.IOException, JSONException {
        return api.request("/me/profile-photo", "PUT", obj("photo_id", photoId));
    }

    private void onProfilePhotoSet(JSONObject ignored) {
        // Clears all picture caches so the new profile photo is loaded instead of a cached old
        // one, then redraws the gallery.
        images.clear();
        invalidatePages();
        if (photoLoader != null) photoLoader.clear();
        photos();
    }

    private void setProfilePhotoAction(long photoId) {
        async(() -> setProfilePhotoRequest(photoId), this::onProfilePhotoSet);
    }

    private JSONObject deletePhotoRequest(long photoId) throws java.io.IOException, JSONException {
        // The DELETE is sent with a null body.
        return api.request("/gallery/photo/" + photoId, "DELETE", null);
    }
}
