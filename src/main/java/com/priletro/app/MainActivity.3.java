/*
 * Connects the app's screens to a remote API and a local encrypted store, using small handler
 * methods that hand results on to each other. Most actions run in three steps: a click or dialog
 * handler, a request method run through async, load or api.work, and a done or error handler that
 * redraws views, clears caches or navigates. The handlers share state: the signed-in user in me,
 * the open chat's peer in peerId and composer, the revision counter, the bounded image cache and
 * listFingerprint, which are reset after data changes. Boot results are compared with api.token so
 * that a reply arriving after the session changed is dropped.
 */
package com.priletro.app;

import base.BaseActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
     * Shared collaborators, known here only by how they are used: api sends GET and other requests
     * and owns the work executor, store runs get/remove actions on keyed records per user, and
     * pages and photoLoader are cleared whenever member data changes.
     */
    NativeApi api; String origin; EncryptedChatStore store; NativeImages photoLoader; NativePages pages;
    /**
     * Set to true once the user picks a language in settings, just before the choice is also sent
     * to the server.
     */
    NativeVoiceNotes voiceNotes; boolean skipSharedLanguagePull = false;
    NativeCalls calls;

    final int pink = Color.rgb(0xff,0x44,0x5d), ink = Color.rgb(0x1e,0x21,0x28), muted = Color.rgb(0x77,0x7b,0x85);
    /**
     * chatCalls is emptied when a chat is deleted, and lastCallRefresh is set back to 0 after call
     * history is deleted, just before syncChat(true) runs.
     */
    JSONArray chatCalls = new JSONArray(); long lastCallRefresh = 0L;
    /**
     * Taken from the _offline flag of the discover result, and passed inverted to status().
     */
    boolean offlineMode = false;
    /**
     * revision is captured when a request change starts, and the result is dropped if it no longer
     * matches. peerId is the open chat's member and becomes 0 after that chat is deleted. tab
     * starts at "discover" and is what openCurrentTab reopens.
     */
    JSONObject me = new JSONObject(); JSONArray deck = new JSONArray(); int revision = 0; long peerId = 0L; String tab = "discover";
    /**
     * Null when no chat is open; onStarterChosen checks for this before it writes into it.
     */
    EditText composer;
    /**
     * Bounded bitmap cache in insertion order: once a put makes the size 37, removeEldestEntry
     * drops the oldest entry, so at most 36 bitmaps remain. The synchronized wrapper makes each
     * single call atomic, and blocking a member or changing a request empties the whole cache.
     */
    final Map<String, Bitmap> images = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(){@Override public boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest){return size()>36;}});
    /**
     * Handlers set this back to an empty string after accepting, unmatching or changing a request.
     */
    String listFingerprint = "";

    /**
     * Reads the "users" array (a missing array throws JSONException) and shows a placeholder line
     * only when it is empty. Each row gets an avatar with the first letter of full_name, e.g.
     * "Ana" gives "A", or "?" when the name is empty. An Unblock item follows, bound to that row's
     * own user object.
     */
    private void fillBlockedList(LinearLayout box, JSONObject data) throws JSONException {
        JSONArray blocked = data.getJSONArray("users");
        if (blocked.length() == 0) box.addView(text("No blocked accounts.", 16, muted));
        for (int i=0;i<blocked.length();i++) {
            JSONObject user = blocked.getJSONObject(i); ViewGroup row = row(); TextView avatar = text(str(user, "full_name").isEmpty()?"?":str(user, "full_name").substring(0,1), 18, Color.WHITE); avatar.setGravity(Gravity.CENTER); avatar.setBackground(bg(pink, 24)); row.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44))); row.addView(text(str(user, "full_name")+"\n"+chatDate(str(user, "created_at")), 13, ink), new LinearLayout.LayoutParams(0, -2, 1)); box.addView(row); item(box, "Unblock", "", () -> unblockMember(user));
        }
    }

    /**
     * Wraps bootData so it can be passed as a method reference to async.
     */
    private JSONObject loadBootData() throws Exception { return bootData(); }

    /**
     * Finishes booting only if the session that started the fetch is still api.token, so a reply
     * that arrives after sign-out is ignored.
     */
    private void onBootDataLoaded(String session, JSONObject data) throws JSONException { if (session.equals(api.token)) finishBoot(data); }

    /**
     * Runs on the UI thread with cached data, or with null when there is none. With null it
     * fetches fresh data and finishes from that. With cached data it shows it at once and then
     * starts a background refresh for the same session. Errors from that path go to error().
     */
    private void onBootDataCallback(String session, JSONObject data) {
        if (isFinishing() || !session.equals(api.token)) return;
        if (data == null) async(this::loadBootData, value -> onBootDataLoaded(session, value));
        else {
            try { finishBoot(data); refreshBootInBackground(session); }
            catch (Exception error) { error(error); }
        }
    }

    /**
     * Reads one offline_boot record stored under user "0", which is shared by every account, and
     * expects an envelope with a session tag and a data object.
     */
    private void loadOfflineBoot(String session) {
        JSONObject data = null;
        try {
            // Any failure here, from the store, a JSON parse or a missing key, leaves data null,
            // so the callback falls back to a network fetch.
            String stored = store.execute(obj("user", "0", "key", "offline_boot", "action", "get")).optString("value", "");
            if (!stored.isEmpty() && !stored.equals("null")) {
                JSONObject envelope = new JSONObject(stored);
                // Cached boot data is only used when it belongs to the current session.
                if (session.equals(api.token) && tokenTag(session).equals(envelope.optString("session")))
                    data = envelope.getJSONObject("data");
            }
        } catch (Exception ignored) {}
        // Copies the value into an effectively final local, because the lambda below has to
        // capture it.
        JSONObject cached = data;
        runOnUiThread(() -> onBootDataCallback(session, cached));
    }

    /**
     * The peer always comes from the current peerId; only the video flag is read from the clicked
     * call entry.
     */
    private void onVideoCallClick(JSONObject call, View value) { calls.start(peerId, call.optBoolean("_video")); }

    private void onVoicePlayClick(JSONObject voice) { voiceNotes.play(voice.optLong("id")); }

    private boolean onBubbleLongClick(JSONObject message, View value) { messageOptions(message); return true; }

    private void onAttachmentClick(JSONObject attachment, String attachmentName) { downloadChatAttachment(attachment.optLong("id"), attachmentName); }

    private void onMessageOptionsClick(JSONObject message) { messageOptions(message); }

    private boolean onMessageLongClick(JSONObject message, View value) { messageOptions(message); return true; }

    /**
     * Adapts a Runnable to a handler that also receives a View; the view is ignored.
     */
    private static void runButtonAction(Runnable task, View value) { task.run(); }

    /**
     * The scope is taken from the chosen option's label: a label ending in "everyone" sends
     * "everyone", and any other label sends "me". The call is addressed by its _call_id field.
     */
    private JSONObject deleteCallHistory(JSONObject call, String[] options, int which) throws IOException, JSONException { return api.request("/calls/"+call.optString("_call_id")+"/history", "DELETE", obj("scope", options[which].endsWith("everyone") ? "everyone" : "me")); }

    /**
     * Zeroing lastCallRefresh before syncChat(true) clears the stored refresh time, so the chat
     * sync runs without the time of the last call refresh.
     */
    private void onCallHistoryDeleted(JSONObject response) { lastCallRefresh=0; syncChat(true); }

    private void onCallDeleteChoice(JSONObject call, String[] options, int which, DialogInterface dialog, int button) { async(() -> deleteCallHistory(call, options, which), this::onCallHistoryDeleted); }

    /**
     * A second dialog confirms the option picked in the first. The index captured from the first
     * dialog, not the confirm button's index, decides the scope.
     */
    private void confirmCallDelete(String[] options, JSONObject call, DialogInterface dialog, int which) {
        new NativeAlertDialogBuilder(this).setTitle(options[which]+"?").setNegativeButton("Cancel", null)
            .setPositiveButton("Delete", (d,i)->onCallDeleteChoice(call, options, which, d, i)).show();
    }

    private void openProfileFromHistory() { navigate("profile"); }

    private JSONObject fetchCallHistory() throws IOException, JSONException { return api.get("/calls/history?limit=100"); }

    /**
     * The local calls array hides the calls field inside this method. Each entry shows the name,
     * then "direction · mode · state" and the date, followed by a divider.
     */
    private void fillCallHistory(LinearLayout box, JSONObject data) throws JSONException {
        JSONArray calls = data.getJSONArray("calls");
        if (calls.length()==0) box.addView(text("No calls yet.", 15, muted));
        for (int i=0;i<calls.length();i++) { JSONObject call = calls.getJSONObject(i); box.addView(text(str(call, "full_name"), 16, ink)); box.addView(text(str(call, "direction")+" · "+str(call, "mode")+" · "+str(call, "state")+"\n"+chatDate(str(call, "created_at")), 12, muted)); divider(box); }
    }

    /**
     * Ignored if another change started meanwhile or the activity is closing. Otherwise it clears
     * the image cache, pages, the photo loader and the fingerprint so the lists are rebuilt, then
     * reloads sent requests.
     */
    private void onRequestChanged(int requested, boolean blocking) { if(requested!=revision||isFinishing()) return; images.clear(); invalidatePages(); if(photoLoader!=null) photoLoader.clear(); listFingerprint=""; toast(blocking?"Member blocked":"Request cancelled"); sentRequests(); }

    /**
     * Re-enables both buttons so the user can try again, but only while the revision still
     * matches.
     */
    private void onRequestChangeError(int requested, TextView cancel, TextView block, Exception error) { if(requested!=revision||isFinishing()) return; cancel.setEnabled(true); block.setEnabled(true); error(error); }

    // Runs on a worker thread: blocks the member or cancels the sent request, then reports back on the UI thread.
    private void sendRequestChange(JSONObject member, boolean blocking, int requested, TextView cancel, TextView block) {
        try {
            long id = member.optLong("id");
            // The same member id goes into the block path or the request-cancel path, both as a
            // POST with an empty body.
            api.request(blocking ? "/users/"+id+"/block" : "/community/requests/"+id+"/cancel", "POST", obj());
            runOnUiThread(() -> onRequestChanged(requested, blocking));
        } catch (Exception error) {
            // The exception is passed to the UI thread, where the button state and error display
            // are handled.
            runOnUiThread(() -> onRequestChangeError(requested, cancel, block, error));
        }
    }

    private JSONObject fetchStarters(long member) throws IOException, JSONException { return api.get("/experience/member/"+member); }

    /**
     * Puts the caret after the new text so the user can keep typing.
     */
    private void replaceDraft(String[] items, int which, DialogInterface dialog, int button) { composer.setText(items[which]); composer.setSelection(composer.length()); }

    /**
     * Does nothing if the user has moved to another chat or the composer is gone. An empty
     * composer takes the question straight away, and a non-empty one needs confirmation first.
     */
    private void onStarterChosen(long member, String[] items, DialogInterface dialog, int which) {
        if(peerId!=member||composer==null) return;
        if(composer.length()==0) { composer.setText(items[which]); composer.setSelection(composer.length()); return; }
        new NativeAlertDialogBuilder(this).setTitle("Replace your draft?").setMessage("Your current text will be replaced with this question.")
            .setPositiveButton("Replace", (d,i)->replaceDraft(items, which, d, i))
            .setNegativeButton("Keep draft", null).show();
    }
    /**
     * A missing or empty starters array shows a fixed tip as a toast instead of a dialog.
     * Otherwise the JSON array is copied into a String[] because setItems takes an array.
     */
    private void showStarters(long member, JSONObject data) {
        JSONArray starters = data.optJSONArray("starters"); if (starters==null||starters.length()==0) { toast("Ask about their favourite weekend plans."); return; }
        String[] items = new String[starters.length()]; for (int i=0;i<items.length;i++) items[i]=starters.optString(i);
        new NativeAlertDialogBuilder(this).setTitle("Start a conversation").setItems(items, (d,i)->onStarterChosen(member, items, d, i)).setNegativeButton("Cancel", null).show();
    }

    // Best effort: a failed request keeps the locally saved language.
    private void saveLanguageRemote(String locale) {
        try { api.request("/international/language", "PUT", obj("locale", locale)); } catch (Exception ignored) {}
    }

    /**
     * Steps run in order: save the locale on the device, set the skip flag, close the dialog,
     * redraw settings, refresh the notification job, then push the locale to the server on
     * api.work.
     */
    private void onLanguageChosen(String[] languages,DialogInterface dialog,int which){String locale=languages[which];NativeLanguage.save(this,locale);skipSharedLanguagePull=true;dialog.dismiss();settings();NotificationJob.refresh(this);api.work.execute(()->saveLanguageRemote(locale));}

    private JSONObject signOutAllRequest() throws IOException, JSONException { return api.request("/auth/logout-all","POST",obj()); }

    private void onSignOutAllDone(JSONObject data) { logout(); }

    /**
     * On success every session is signed out on the server, and then this device logs out too.
     */
    private void onSignOutAllConfirm(DialogInterface dialog, int which) { async(this::signOutAllRequest, this::onSignOutAllDone); }

    /**
     * Unmatching posts to the request reject path, using the match id.
     */
    private JSONObject unmatchRequest(long matchId) throws IOException, JSONException { return api.request("/community/requests/"+matchId+"/reject","POST", obj()); }

    /**
     * The refresh callback comes from the caller; from the details screen it reopens the same
     * member.
     */
    private void onUnmatchDone(Runnable refresh, JSONObject data) { invalidatePages(); listFingerprint=""; toast("Match removed"); refresh.run(); }

    private void onUnmatchConfirm(long matchId, Runnable refresh, DialogInterface dialog, int button) { async(() -> unmatchRequest(matchId), data -> onUnmatchDone(refresh, data)); }

    /**
     * Trims spaces and removes all trailing slashes, so a value ending in "//" loses both. An
     * invalid value keeps the dialog open and shows an error. Only a changed origin is saved to
     * the "native" preferences and forces a logout; an unchanged one just closes the dialog.
     */
    private void onConnectionSave(EditText input, AlertDialog dialog, View button) {
        String next = input.getText().toString().trim().replaceAll("/+$", "");
        if (!NativeApi.validOrigin(next)) { input.setError("Use HTTPS, or a local emulator address, without a path"); return; }
        if (!next.equals(origin)) { origin = next; api.origin = next; getSharedPreferences("native", MODE_PRIVATE).edit().putString("origin", next).apply(); logout(); }
        dialog.dismiss();
    }

    /**
     * The positive button's listener is replaced after the dialog is shown, so a click no longer
     * closes it automatically and only onConnectionSave decides when to dismiss it.
     */
    private void onConnectionShow(AlertDialog dialog, EditText input, DialogInterface shown) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onConnectionSave(input, dialog, v)); }

    private JSONObject blockRequest(long id) throws IOException, JSONException { return api.request("/users/"+id+"/block","POST",obj()); }

    /**
     * Clears the cached images, pages and photo loader before going back to messages.
     */
    private void onBlockDone(JSONObject data) {
        images.clear(); invalidatePages(); if(photoLoader!=null) photoLoader.clear(); navigate("messages");
    }

    private void onBlockConfirm(long id, DialogInterface dialog, int which) { async(()->blockRequest(id), this::onBlockDone); }

    /**
     * The report fields are read when the request runs, not when the dialog is built.
     */
    private JSONObject reportRequest(long id, EditText reason, EditText details) throws IOException, JSONException {
        return api.request("/users/"+id+"/report","POST",obj("reason",reason.getText().toString(),"details",details.getText().toString()));
    }

    private void onReportDone(JSONObject data) { toast("Report submitted"); }

    private void onReportConfirm(long id, EditText reason, EditText details, DialogInterface dialog, int which) { async(()->reportRequest(id, reason, details), this::onReportDone); }

    // Options: 0 blocks, 2 deletes the chat, anything else opens the report form.
    private void onConversationOption(long id, String name, DialogInterface dialog, int which) {
        if (which == 2) { deleteConversation(id, name); return; }
        AlertDialog.Builder builder;
        if (which == 0) {
            builder = new NativeAlertDialogBuilder(this).setTitle("Block "+name+"?").setNegativeButton("Cancel", null)
                .setPositiveButton("Block", (d,i)->onBlockConfirm(id, d, i));
        } else {
            // The report form has a one-line reason field and a details field, each with its own
            // input type value.
            LinearLayout layout = column();
            EditText reason = field(layout, "Report reason", "", 1);
            EditText details = field(layout, "Details", "", 131073);
            builder = new NativeAlertDialogBuilder(this).setTitle("Report "+name).setView(layout)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Submit report", (d,i)->onReportConfirm(id, reason, details, d, i));
        }
        // Shows either the block confirmation or the report form, whichever the branch above
        // built.
        builder.show();
    }

    // Deletes the conversation on the server, then removes its local messages, media, draft and list cache.
    private JSONObject deleteConversationRequest(long conversationId, long owner) throws Exception {
        // The server delete runs first; if it throws, none of the local records below are touched.
        JSONObject response=api.request("/chat/conversations/delete","POST",obj("peer_ids",new JSONArray().put(conversationId)));
        JSONObject chat=store.execute(obj("user",String.valueOf(owner),"key","chat_"+conversationId,"action","get"));
        // The messages array may be missing, and the loop guard treats that as having no messages.
        JSONArray local=ChatSnapshot.parse(chat.optString("value")).optJSONArray("messages");
        // Removes the stored media of each local message by its message id.
        for(int i=0;local!=null&&i<local.length();i++)removeMessageMedia(owner,local.getJSONObject(i).optLong("id"));
        // Removes the chat history, the draft and the cached conversation list, all under the
        // owner's user key.
        for(String key:new String[]{"chat_"+conversationId,"draft_"+conversationId,"conversations"})store.execute(obj("user",String.valueOf(owner),"key",key,"action","remove"));
        return response;
    }

    /**
     * Clears the pages and the open chat state (peer, composer, call list) before returning to the
     * message list.
     */
    private void onConversationDeleted(JSONObject response) { pages.clear();peerId=0;composer=null;chatCalls=new JSONArray();navigate("messages");NotificationJob.refresh(this);toast("Chat deleted from your account"); }

    /**
     * Reads the signed-in user id on the UI thread before async starts, so the worker uses the id
     * as it was at confirm time. The local me hides the field.
     */
    private void onDeleteConfirm(long chatId, DialogInterface dialog, int which) { long me = this.me.optLong("id"); async(() -> deleteConversationRequest(chatId, me), this::onConversationDeleted); }

    private void onAccountDeleted(AlertDialog dialog) { if (isFinishing()) return; dialog.dismiss(); purgeDeletedAccountLocally(); }

    private void onAccountDeleteError(AlertDialog dialog, Exception error) { if (isFinishing()) return; Button save=dialog.getButton(DialogInterface.BUTTON_POSITIVE); save.setEnabled(true); error(error); }

    /**
     * Runs on api.work. Both the success and error outcomes return to the UI thread, where a
     * closing activity is skipped.
     */
    private void submitAccountDeletion(String email, String password, AlertDialog dialog) {
        try {
            api.request("/me/account", "DELETE", obj("confirm_email", email, "current_password", password));
            runOnUiThread(() -> onAccountDeleted(dialog));
        } catch (Exception error) {
            runOnUiThread(() -> onAccountDeleteError(dialog, error));
        }
    }

    private void onDeleteAccountClick(EditText confirmEmail, EditText currentPassword, AlertDialog dialog, View button) {
        String email = confirmEmail.getText().toString().trim(), password = currentPassword.getText().toString();
        // The email must match the account's email, ignoring case; the password is checked as
        // typed, without trimming.
        if (!email.equalsIgnoreCase(str(me, "email"))) { confirmEmail.setError("Enter the email shown on your account"); return; }
        if (password.isEmpty()) { currentPassword.setError("Enter your current password"); currentPassword.requestFocus(); return; }
        // Disabled so the deletion cannot be sent twice; onAccountDeleteError turns the button
        // back on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        api.work.execute(() -> submitAccountDeletion(email, password, dialog));
    }

    /**
     * Same pattern as the connection dialog: the delete button keeps the dialog open until the
     * checks pass.
     */
    private void onDeleteAccountShow(AlertDialog dialog, EditText confirmEmail, EditText currentPassword, DialogInterface shown) { Button delete=dialog.getButton(AlertDialog.BUTTON_POSITIVE); delete.setOnClickListener(v -> onDeleteAccountClick(confirmEmail, currentPassword, dialog, v)); }

    private void openCurrentTab() { navigate(tab); }

    /**
     * Makes three GET requests one after another and bundles them under details, gallery and
     * context, the keys fillDetails reads.
     */
    private JSONObject fetchDetails(long target) throws IOException, JSONException { JSONObject details=obj("details",api.get("/members/"+target),"gallery",api.get("/gallery/"+target),"context",api.get("/experience/member/"+target)); return details; }

    private void onOpenChatClick(long target, JSONObject member) { openChat(target, str(member, "full_name")); }

    private void onDetailsRetry(long target) { details(target); }

    /**
     * After unmatching, the refresh reopens this member's details.
     */
    private void onUnmatchClick(long target, JSONObject member) { confirmUnmatch(target, str(member, "full_name"), () -> onDetailsRetry(target)); }

    private JSONObject acceptRequest(long requestId) throws IOException, JSONException { return api.request("/community/requests/"+requestId+"/accept", "POST", obj()); }

    private void onAcceptDone(JSONObject data) { invalidatePages(); listFingerprint = ""; toast("Match request accepted"); navigate("likes"); }

    private void onAcceptClick(long requestId) { async(() -> acceptRequest(requestId), this::onAcceptDone); }

    private JSONObject likeRequest(long target) throws IOException, JSONException { return api.request("/mobile/swipe/"+target,"POST",obj("action","like")); }

    /**
     * The response's matched flag chooses the toast, then the details are reloaded to show the new
     * state.
     */
    private void onLikeDone(long target, JSONObject response) { invalidatePages(); toast(response.optBoolean("matched") ? "It\u2019s a match!" : "Like sent"); details(target); }

    private void onLikeClick(long target) { async(() -> likeRequest(target), response -> onLikeDone(target, response)); }

    private void onSafetyClick(long target, JSONObject member) { safety(target, str(member, "full_name")); }

    /**
     * Every gallery photo gets a full-width 380dp view and is loaded by its id. Profile fields are
     * shown only when not empty, with underscores turned into spaces, e.g. "height_cm" becomes
     * "height cm". The action depends on state: matched shows Message and Unmatch, received shows
     * Accept, not yet sent shows Like, and sent shows none. Report or block is always added.
     */
    private void fillDetails(LinearLayout root, long target, JSONObject data) throws JSONException { JSONObject detailsData=data.getJSONObject("details"); JSONObject user=detailsData.getJSONObject("member"), profile=detailsData.optJSONObject("profile"); JSONArray photos=data.getJSONObject("gallery").getJSONArray("photos"); for(int i=0;i<photos.length();i++){ ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); root.addView(image,new LinearLayout.LayoutParams(-1,dp(380))); image(image,photos.getJSONObject(i).getLong("id")); } root.addView(title(str(user,"full_name")+" "+str(user,"age"))); root.addView(text(str(user,"city"),15,muted)); root.addView(text(str(user,"bio"),16,ink)); for(String key:new String[]{"relationship_goal","hobbies","languages","occupation","education","height_cm","personality","smoking","drinking","pets","children"}) if(!str(profile,key).isEmpty()){root.addView(text(key.replace('_',' '),12,muted));root.addView(text(str(profile,key),16,ink));divider(root);} JSONArray prompts=data.getJSONObject("context").optJSONArray("prompts"); for(int i=0;prompts!=null&&i<prompts.length();i++){JSONObject prompt=prompts.getJSONObject(i); root.addView(text(str(prompt,"question"),13,muted));root.addView(text(str(prompt,"answer"),18,ink));} if(user.optBoolean("matched")){root.addView(primary("Send a message",()->onOpenChatClick(target,user)));root.addView(button("Unmatch",()->onUnmatchClick(target,user)));} else if(user.optBoolean("received")) root.addView(primary("\u2665 Accept match request",()->onAcceptClick(target))); else if(!user.optBoolean("sent")) root.addView(primary("Like "+str(user,"full_name"),()->onLikeClick(target))); root.addView(button("Report or block",()->onSafetyClick(target,user))); }

    private JSONObject fetchDiscover() throws IOException, JSONException {
        JSONObject data=api.get("/mobile/discover?limit=100");return data;
    }
    /**
     * A missing profiles array becomes an empty deck before the card is drawn.
     */
    private void onDiscoverLoaded(JSONObject result) { offlineMode = result.optBoolean("_offline"); deck = result.optJSONArray("profiles"); if (deck == null) deck = new JSONArray(); drawCard(); status(!offlineMode); }

    /**
     * Gets the file through offlineBytes under the key "file_" plus the message id, then
     * Base64-encodes it with NO_WRAP so the bytes fit in the JSONObject that load expects.
     */
    private JSONObject fetchAttachmentBytes(long messageId) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException { byte[] downloaded=offlineBytes("/experience/messages/"+messageId+"/file","file_"+messageId); JSONObject payload=obj("bytes",Base64.encodeToString(downloaded,Base64.NO_WRAP)); return payload; }

    /**
     * Decodes with the same NO_WRAP flag, turning the bytes back as they were before they are
     * opened.
     */
    private void onAttachmentBytes(String filename, JSONObject data) throws JSONException { SavedMedia.open(this,Base64.decode(data.getString("bytes"),Base64.NO_WRAP),filename); }

    // Option 0 opens the attachment; any other option exports it.
    private void onAttachmentChoice(long messageId, String filename, DialogInterface dialog, int which) { if (which == 0) load(() -> fetchAttachmentBytes(messageId), data -> onAttachmentBytes(filename, data)); else exportChatAttachment(messageId, filename); }

    /**
     * Opens the details screen for the card's member id.
     */
    private void onCardClick(JSONObject card) { details(card.optLong("id")); }

    /**
     * Gets the same member experience data that fetchStarters and fetchDetails use, taking the id
     * from the card.
     */
    private JSONObject fetchCardContext(JSONObject card) throws IOException, JSONException { return api.get("/experience/member/"+card.optLong("id")); }

}
