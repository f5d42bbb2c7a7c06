/*
 * Runs the main activity's screen callbacks: sending and syncing chat messages, uploading
 * attachments, swiping discovery profiles, logging in, and managing sent match requests, sessions
 * and the signup country and city pickers. Network calls run off the UI thread through async(...)
 * or api.work. Their results come back through runOnUiThread to handlers that first compare a
 * captured generation with the revision field, so a response for a screen the user has already
 * left is dropped. Chat state such as peerId, readUpto, chatFingerprint and pending is shared by
 * these handlers, so a callback checks that the peer it started for is still the open chat before
 * it touches the composer.
 */
package com.priletro.app;

import base.BaseActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * ink and muted are the two text colours used for rows. revision is the generation counter
     * that every background callback checks before applying its result. deckIndex advances by one
     * after each successful swipe.
     */
    final int ink = Color.rgb(30, 33, 40), muted = Color.rgb(119, 123, 133); EncryptedChatStore store; boolean offlineMode = false; JSONObject privacy = new JSONObject(); int deckIndex = 0, revision = 0; NativePages pages;
    /**
     * peerId is the open chat, 0 when none. readUpto is the highest message id already reported as
     * read, and it can be rolled back when reporting fails. chatClearedAt and chatCalls hold the
     * latest sync's clear time and call list.
     */
    long peerId = 0, readUpto; String peerName = "", chatClearedAt = ""; JSONArray chatCalls = new JSONArray(); AppUpdater updater; NativeApi api; TextView presence;
    /**
     * Only holds the country input and a map from display name to code, for the signup helpers to
     * resolve the chosen country.
     */
    public static final class SignupCountryPicker { final AutoCompleteTextView input; final Map<String, String> codeByName; public SignupCountryPicker(AutoCompleteTextView input, Map<String, String> codeByName) { this.input = input; this.codeByName = codeByName; } }
    /**
     * chatFingerprint stores the last rendered sync, so an unchanged sync skips re-rendering.
     * syncing and swiping mark requests in flight, and their result handlers clear them.
     */
    NativeCalls calls; EditText composer; TextView peerStatus; TextView typingIndicator; String chatFingerprint = ""; boolean active = false, syncing = false, swiping = false;
    /**
     * pending holds the message draft being sent and is cleared in onMessageSent. messageSending
     * is cleared on the UI thread once postMessage finishes, whether it succeeded or failed.
     */
    JSONObject pending = null; boolean messageSending = false;

/**
 * Option 2 asks to unmatch and option 1 asks to block. Any other index, 0 included, opens the
 * report form. The Submit button gets no listener here; ReportDialogShowListener receives the
 * dialog and both fields once the dialog is shown.
 */
private void safetyChoice(String name, long id, DialogInterface dialog, int option) {
 if (option == 2) new NativeAlertDialogBuilder(this).setTitle("Unmatch " + name + "?").setMessage("You will no longer be able to chat until you match again.").setNegativeButton("Cancel", null).setPositiveButton("Unmatch", new MemberActionListener(this, id, 2)).show();
 else if (option == 1) new NativeAlertDialogBuilder(this).setTitle("Block " + name + "?").setNegativeButton("Cancel", null).setPositiveButton("Block", new MemberActionListener(this, id, 3)).show();
 else { LinearLayout fields=column(); EditText reason=field(fields,"Report reason","",InputType.TYPE_CLASS_TEXT), details=field(fields,"Details","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); AlertDialog d=new NativeAlertDialogBuilder(this).setTitle("Report member").setView(fields).setNegativeButton("Cancel",null).setPositiveButton("Submit report",null).create(); d.setOnShowListener(new ReportDialogShowListener(id,d,reason,details,this)); d.show(); }
}

/**
 * Any failure is swallowed, so a draft that cannot be stored is lost without telling the user.
 */
private void storeDraft(String user, String key, String value) { try { store.execute(obj("user", user, "key", key, "action", "set", "value", value)); } catch (Exception ignored) {} }
/**
 * Copies the stream in 16 KB chunks and checks the running size after each write. A 5,242,880-byte
 * file passes, while a 5,242,881-byte file fails on the chunk that crosses the limit. The name
 * stays "attachment" when the query returns no row, and the bytes are Base64-encoded without line
 * breaks.
 */
private JSONObject readAttachment(Uri uri) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); try (InputStream input = getContentResolver().openInputStream(uri)) { byte[] buffer = new byte[16384]; int read; while ((read = input.read(buffer)) != -1) { output.write(buffer, 0, read); if (output.size() > 5 * 1024 * 1024) throw new IOException("Maximum attachment size is 5 MB."); } } String name = "attachment"; try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); } return obj("name", name, "data_base64", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)); }
/**
 * Makes a fresh "native_" client_id on every call, so each confirmation is posted as a separate
 * message.
 */
private org.json.JSONObject postAttachmentMessage(long peer, String message, org.json.JSONObject attachment) throws IOException, org.json.JSONException { return api.request("/experience/chat/" + peer + "/messages", "POST", obj("message", message, "client_id", "native_" + UUID.randomUUID(), "attachment", attachment)); }
/**
 * Does nothing if the user has since opened another chat. It clears the composer only on an exact,
 * untrimmed match, so text typed during the upload survives.
 */
private void onAttachmentSent(long peer, String message, org.json.JSONObject ignored) { if (peerId == peer) { if (composer.getText().toString().equals(message)) composer.setText(""); saveDraft(); syncChat(true); } }
private void confirmAttachmentSend(long peer, String message, org.json.JSONObject attachment, DialogInterface dialog, int option) {
    // The user may have switched to another chat while the dialog was open.
    if (peerId != peer) return;
    // Stops the outgoing typing signal before the upload starts.
    announceTyping(false);
    // The peer captured when the dialog opened goes to both the request and the completion
    // handler, even if peerId changes meanwhile.
    async(() -> postAttachmentMessage(peer, message, attachment), result -> onAttachmentSent(peer, message, result));
}
/**
 * The attachment name and the message are shown on separate lines as user content.
 */
private void showSendAttachmentConfirm(String message, long peer, org.json.JSONObject attachment) { NativeAlertDialogBuilder builder = new NativeAlertDialogBuilder(this); builder.setTitle("Send attachment?"); builder.setMessageUserContent(attachment.optString("name") + "\n" + message); builder.setPositiveButton("Send", (dialog, option) -> confirmAttachmentSend(peer, message, attachment, dialog, option)).setNegativeButton("Cancel",null).show(); }
private void clearMessageSending() { messageSending = false; }
/**
 * The client_id comes from the draft, so sending the same draft again reuses its id.
 */
private org.json.JSONObject postMessage(long peer, org.json.JSONObject draft) throws IOException, org.json.JSONException {
    // The finally block schedules clearMessageSending on the UI thread whether the request returns
    // or throws, so the flag never stays set.
    try { return api.request("/experience/chat/" + peer + "/messages", "POST", obj("message", draft.optString("message"), "client_id", draft.optString("client_id"))); }
    finally { runOnUiThread(this::clearMessageSending); }
}
private void onMessageSent(long peer, String message, org.json.JSONObject ignored) {
    // Ignores the result if the chat changed or the composer is gone.
    if (peerId != peer || composer == null) return;
    // Compares trimmed text, so only the message that was sent is cleared, not newer typing.
    if (composer.getText().toString().trim().equals(message)) composer.setText("");
    // Forgetting "conversations" makes the cached list reload with the new last message.
    pending = null; pages.forget("conversations"); saveDraft(); syncChat(true);
}
private void openLikes() { navigate("likes"); }

/**
 * Fetches at most 100 sent requests.
 */
private org.json.JSONObject fetchSentRequests() throws IOException, org.json.JSONException { return api.get("/community/sent-requests?limit=100"); }
private void openSentRequestDetails(org.json.JSONObject request, View ignored) { details(request.optLong("id")); }
/**
 * These no-op actions are placeholders for button(). The real listeners are attached once both
 * buttons exist, because each handler needs both views.
 */
private static void ignoreCancelRequest() {}
private static void ignoreBlockRequest() {}
/**
 * false means cancel; blockSentRequest passes true.
 */
private void cancelSentRequest(org.json.JSONObject request, TextView cancel, TextView block_button, View ignored) { changeSentRequest(request, false, cancel, block_button); }
private void blockSentRequest(org.json.JSONObject request, TextView cancel, TextView block_button, DialogInterface dialog, int option) { changeSentRequest(request, true, cancel, block_button); }
private void confirmBlockSentRequest(org.json.JSONObject request, TextView cancel, TextView block_button, View ignored) {
    new NativeAlertDialogBuilder(this).setTitle("Block " + str(request, "full_name") + "?")
            .setMessage("Their request and profile will be removed from your match lists.")
            .setNegativeButton("Keep request", null).setPositiveButton("Block", (dialog, option) -> blockSentRequest(request, cancel, block_button, dialog, option)).show();
}
/**
 * Only requests with status "pending" get a row. For example, three requests of which one is
 * pending give one row and no empty message. The local count hides the pending field.
 */
private void renderSentRequests(LinearLayout root, org.json.JSONObject payload) throws org.json.JSONException {
    org.json.JSONArray requests = payload.getJSONArray("requests"); int pending = 0;
    for (int i = 0; i < requests.length(); i++) { org.json.JSONObject r = requests.getJSONObject(i); if (!str(r, "status").equals("pending")) continue; pending++;
        LinearLayout row = row(); avatar(row, r, 48); LinearLayout text = column(); text.setPadding(dp(10), 0, 0, 0); TextView profile = text(str(r, "full_name"), 16, ink); profile.setOnClickListener(v -> openSentRequestDetails(r, v)); text.addView(profile); text.addView(text(str(r, "city") + " · Waiting for acceptance\n" + chatDate(str(r, "sent_at")), 12, muted)); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); root.addView(row);
        // Listeners are set after both buttons are built so each action can receive the cancel and
        // block views together.
        LinearLayout actions = row(); TextView cancel = button("Cancel request", MainActivity::ignoreCancelRequest); TextView block = button("Block", MainActivity::ignoreBlockRequest); block.setTextColor(-5162411); block.setBackground(bg(-3340, 10)); LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, -2, 1); cancelParams.rightMargin = dp(18); actions.addView(cancel, cancelParams); actions.addView(block, new LinearLayout.LayoutParams(dp(86), -2)); root.addView(actions); cancel.setOnClickListener(v -> cancelSentRequest(r, cancel, block, v)); block.setOnClickListener(v -> confirmBlockSentRequest(r, cancel, block, v)); divider(root); }
    if (pending == 0) root.addView(text("No pending match requests sent.", 15, muted)); }

private void openProfile() { navigate("profile"); }
private void openLanguageChooser() { chooseLanguage(); }
private void showEmailNotice() { toast("Email is managed through your verified website account."); }
/**
 * Stores the choice in the "priletro_updates" preferences under "auto_download".
 */
private void setAutoDownload(CompoundButton ignored, boolean enabled) { getSharedPreferences("priletro_updates", MODE_PRIVATE).edit().putBoolean("auto_download", enabled).apply(); }
private void openFilters() { filters(); }
private void openEditProfile() { editProfile(); }
private void openPreviewProfile() { previewPublicProfile(); }
private void openPrompts() { prompts(); }
private void openVerification() { verification(); }
/**
 * Fetches privacy, flips discoverable and posts the whole object back. A missing key counts as
 * true, so the first toggle sets false. It returns the locally edited object, not the POST
 * response.
 */
private org.json.JSONObject togglePrivacyDiscoverable() throws IOException, org.json.JSONException { org.json.JSONObject p=api.get("/privacy"); p.put("discoverable",!p.optBoolean("discoverable",true)); api.request("/privacy","POST",p); return p; }
private void applyPrivacy(org.json.JSONObject response) { privacy=response; settings(); }
/**
 * Despite its name, this toggles discoverability in the background and then rebuilds settings with
 * the toggled object.
 */
private void reloadSettings() { async(this::togglePrivacyDiscoverable, this::applyPrivacy); }
private void openAppPreferences() { appPreferences(); }
private void openBlocked() { blocked(); }
private void openOfflineSettings() { offlineSettings(); }
private void openDeleteAccount() { deleteOwnAccount(); }
private void openHelp() { help(); }
private void openLegal() { legal(); }
private void openSessions() { showActiveSessions(); }
private void openSignOutAll() { confirmSignOutAll(); }
private void openLogout() { logout(); }
private void checkForUpdates() { updater.check(true); }
/**
 * Every tab other than "profile" opens filters.
 */
private void openShellTab(String tab) { if (tab.equals("profile")) settings(); else filters(); }
private void navigateTo(String view) { navigate(view); }
private void openSettingsFromSessions() { settings(); }
private org.json.JSONObject fetchSessions() throws IOException, org.json.JSONException { return api.get("/auth/sessions"); }
private void confirmSignOutAllFromSessions() { confirmSignOutAll(); }
private void renderSessions(LinearLayout container, org.json.JSONObject response) throws org.json.JSONException {
    // Only an unfamiliar session other than this one offers signing out everywhere.
    org.json.JSONArray sessions=response.getJSONArray("sessions"); boolean unfamiliar=false;
    // A current session that is unfamiliar still gets the " · New browser or app" suffix, but it
    // does not set the flag.
    for(int i=0;i<sessions.length();i++){org.json.JSONObject s=sessions.getJSONObject(i); String title=s.optBoolean("current")?"This session":"Other session"; if(s.optBoolean("unfamiliar")){title+=" · New browser or app"; unfamiliar=unfamiliar||!s.optBoolean("current");} container.addView(text(title,16,ink)); container.addView(text(str(s,"client"),14,muted)); container.addView(text(sessionStartLabel(str(s,"started_at")),13,muted));}
    if(sessions.length()==0) container.addView(text("No active sessions found",14,muted));
    if(unfamiliar){container.addView(text("If you don't recognize a session, you can sign out from all devices.",14,muted));container.addView(button("Sign out from all devices",this::confirmSignOutAllFromSessions));}
}

private static void setBirthdayText(EditText input, DatePicker picker, int year, int month, int day) {
    // DatePicker months start at 0, hence +1, and Locale.US keeps the digits ASCII. For example,
    // (2000, 0, 5) becomes "2000-01-05".
    input.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
}
private static void noLoginAction() {}
private void onLoginSuccess(int generation, org.json.JSONObject response) {
    // Drops a login response that finishes after the screen has changed.
    if (generation != revision) return;
    // The token is set before boot() so the restarted flow runs authenticated.
    api.token = response.optString("access_token"); boot();
}
private void onLoginError(int generation, TextView button, Exception error) {
    if (generation != revision) return;
    // Re-enables the button disabled in onLoginClick so the user can try again.
    button.setEnabled(true); error(error);
}
private void loginWorker(EditText email, EditText password, int generation, TextView button) {
    try {
        // The email is trimmed but the password is sent exactly as typed.
        org.json.JSONObject response = api.request("/login", "POST", obj("email",email.getText().toString().trim(),"password",password.getText().toString()));
        runOnUiThread(() -> onLoginSuccess(generation,response));
    } catch (Exception error) { runOnUiThread(() -> onLoginError(generation,button,error)); }
}
private void onLoginClick(EditText id, EditText password, TextView button, View ignored) {
    // Checks raw length before trimming, so an email of only spaces passes this check.
    if(id.length()==0||password.length()==0){toast("Enter your email and password");return;}
    // Captures the current revision so the result can be matched to this screen.
    button.setEnabled(false); int generation=revision;
    api.work.execute(() -> loginWorker(id,password,generation,button));
}
private void openGoogleSignIn() { googleSignIn(); }
private org.json.JSONObject fetchGoogleConfig() throws IOException, org.json.JSONException { return api.get("/auth/google/config"); }
private static void applyGoogleConfig(TextView google, org.json.JSONObject response) {
    // A missing "configured" key counts as false, which disables the button and dims it to half
    // opacity.
    google.setEnabled(response.optBoolean("configured"));
    if (!response.optBoolean("configured")) {
        google.setAlpha(.5f);
        google.setContentDescription("Google sign-in awaits owner configuration");
    }
}
private void openForgot() { forgot(); }
private void openRegister() { register(); }
/**
 * calls is null when no call service exists, so each call control does nothing then.
 */
private void restoreCallFromBanner(View ignored) { if (calls != null) calls.restore(); }
private void restoreCall() { if (calls != null) calls.restore(); }
private void endCall() { if (calls != null) calls.end(true); }
private void restoreMiniCall() { if (calls != null) calls.restore(); }
private void endMiniCall() { if (calls != null) calls.end(true); }
private void openAgreement(String document) { showLegalDocument(document); }
private void openBirthdayPicker(EditText input, View ignored) { showBirthdayPicker(input); }
/**
 * The single-element arrays are mutable holders shared with the picker's listeners. Returning
 * early when the code is unchanged keeps the city from being wiped when the same country is chosen
 * again.
 */
private void onCountryChanged(SignupCountryPicker picker, String[] selectedCode, boolean[] replacingSelection, AutoCompleteTextView cityInput, ArrayAdapter cities) {
    String nextCode=signupCountryCodeOrEmpty(picker);
    if(nextCode.equals(selectedCode[0])) return;
    selectedCode[0]=nextCode;
    // replacingSelection is true only while this method clears the city text, so listeners sharing
    // the array can tell this clear apart from user edits.
    replacingSelection[0]=true;
    cityInput.setText("",false);
    replacingSelection[0]=false;
    cities.clear();
    cities.notifyDataSetChanged();
    // With no resolved country, the city field is disabled and shows a hint to choose a country
    // first. Otherwise cities load with an empty query.
    cityInput.setEnabled(!nextCode.isEmpty());
    cityInput.setHint(NativeLanguage.translate(this,nextCode.isEmpty()?"Choose a country first":"Tap or type to search cities"));
    if(!nextCode.isEmpty()) loadSignupCities(picker,cityInput,cities,"");
}
/**
 * Adapts an item-click callback to a plain Runnable, ignoring the adapter arguments.
 */
private static void runOnCityPicked(Runnable action, AdapterView parent, View item, int position, long rowId) { action.run(); }
private void onCityFieldClick(SignupCountryPicker picker, AutoCompleteTextView cityInput, ArrayAdapter cities, View ignored) {
    // City search needs a resolved country code. The current text is used as the query before the
    // dropdown opens.
    if(signupCountryCodeOrEmpty(picker).isEmpty()){toast("Choose a country from the list first.");return;}
    loadSignupCities(picker,cityInput,cities,cityInput.getText().toString().trim());
    cityInput.showDropDown();
}
private static void showCountryDropDown(AutoCompleteTextView countryInput, View ignored) { countryInput.showDropDown(); }
private void openChatFromMatch(org.json.JSONObject profile, DialogInterface dialog, int option) { openChat(profile.optLong("id"), str(profile, "full_name")); }
private void onSwipeSuccess(int generation, org.json.JSONObject candidate, org.json.JSONObject response) {
    // swiping is cleared before the generation check, so even a stale response frees the deck for
    // new swipes.
    swiping = false;
    if (generation != revision) return;
    // Removes the swiped profile and forgets the likes and conversations caches, which a swipe or
    // match may change, then moves on to the next card.
    pages.removeDiscoveryProfile(candidate.optLong("id")); pages.forget("likes"); pages.forget("conversations"); deckIndex++;
    drawCard();
    if (response.optBoolean("matched")) new NativeAlertDialogBuilder(this).setTitle("It’s a match!").setMessage("You and " + str(candidate, "full_name") + " liked each other.").setPositiveButton("Send a message", (DialogInterface.OnClickListener) (dialog, option) -> openChatFromMatch(candidate, dialog, option)).setNegativeButton("Keep discovering",null).show();
}
/**
 * The retry repeats the same action on the same candidate.
 */
private void retrySwipe(org.json.JSONObject candidate, String action, DialogInterface ignored, int option) { swipe(candidate,action); }
private void onSwipeFailed(int generation, SwipeMotion motion, org.json.JSONObject candidate, String action) {
    swiping = false;
    if (generation != revision) return;
    // motion may be null. When present, reset returns the card to place because the profile was
    // not consumed.
    if (motion != null) motion.reset();
    new NativeAlertDialogBuilder(this).setTitle("Swipe not saved")
        .setMessage("Check your connection and try again. This profile is still here.")
        .setPositiveButton("Retry",(DialogInterface.OnClickListener) (dialog,option)->retrySwipe(candidate,action,dialog,option))
        .setNegativeButton("Cancel",null).show();
}
/**
 * Runs on a background thread. Any exception, including a JSON error, is sent to onSwipeFailed.
 */
private void postSwipe(org.json.JSONObject candidate, String action, int generation, SwipeMotion motion) {
    try {
        org.json.JSONObject response = api.request("/mobile/swipe/" + candidate.optLong("id"), "POST", obj("action",action));
        runOnUiThread(() -> onSwipeSuccess(generation,candidate,response));
    } catch (Exception error) { runOnUiThread(() -> onSwipeFailed(generation,motion,candidate,action)); }
}

private void restoreReadMarker(int generation, long attempted, long previous) {
    // Roll back the read marker only if nothing newer was marked since the failed request.
    if (generation == revision && readUpto == attempted) readUpto = previous;
}
private void markChatRead(long peer, long uptoId, int generation, long previous) {
    // Notifications refresh only after the server accepts the read marker.
    try { api.request("/chat/" + peer + "/read", "POST", obj("upto_id", uptoId)); NotificationJob.refresh(this); }
    catch (Exception ignored) { runOnUiThread(() -> restoreReadMarker(generation, uptoId, previous)); }
}
private void applySyncResult(int generation, org.json.JSONObject profile, org.json.JSONObject typing, org.json.JSONObject sync, boolean changed, String fingerprint, org.json.JSONArray calls, org.json.JSONArray messages, long unreadThrough, long peer) {
    if (generation != revision) return;
    // Any successful sync clears offline mode and marks the connection as up.
    syncing = false; offlineMode = false; status(true);
    SpannableString presence_text = new SpannableString("●  " + peerName);
    // The colour span covers only the bullet, from index 0 to 1, so the name keeps its normal
    // colour.
    presence_text.setSpan(new ForegroundColorSpan(profile.optBoolean("is_online") ? -15160714 : -2267011), 0, 1, 0);
    presence.setText(presence_text);
    if (peerStatus != null) peerStatus.setText(profile.optBoolean("is_online") ? "Online" : "Offline");
    if (typingIndicator != null) {
        boolean peerTyping = typing.optBoolean("typing");
        typingIndicator.setText(peerTyping ? peerName + " is typing…" : "");
        typingIndicator.setVisibility(peerTyping ? View.VISIBLE : View.GONE);
    }
    chatClearedAt = sync.optString("cleared_at", "");
    // Messages re-render only when the sync reports a change or the fingerprint differs, and the
    // calls list is replaced together with them.
    if (changed || !fingerprint.equals(chatFingerprint)) { chatCalls = calls; renderMessages(messages); chatFingerprint = fingerprint; }
    // Marks as read only while the activity is active, focused and scrolled to the bottom, with
    // something unread. For example, with readUpto 40 and unreadThrough 45, readUpto becomes 45
    // right away. If the request fails and readUpto is still 45, it goes back to 40.
    if (active && hasWindowFocus() && unreadThrough > readUpto && chatAtBottom()) {
        long previous = readUpto;
        readUpto = unreadThrough;
        api.work.execute(() -> markChatRead(peer, unreadThrough, generation, previous));
    }
}
private void onSyncFailed(int generation, Exception error, boolean showError) {
    if (generation != revision) return;
    syncing = false; status(false);
    // A 401 is always passed to error(), whatever showError says. Other failures show a toast only
    // when showError is true.
    if (error instanceof NativeApi.Failure && ((NativeApi.Failure) error).status == 401) { error(error); return; }
    if (showError) toast("Connection unavailable. Saved messages are shown when available.");
}
}
