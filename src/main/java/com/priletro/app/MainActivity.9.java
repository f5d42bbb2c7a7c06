/*
 * Builds every screen of the app in code and connects each one to background API and
 * encrypted-store work. A screen method usually resets the page, adds views, and passes a Task
 * with a Done callback to async or load. async runs the Task on the API worker and ties the result
 * to the screen revision current at the call. Boot data and GET results are cached in the
 * encrypted store, scoped by session or user, so they can be shown offline. The static access
 * methods let helper classes reach private lambda bodies, and typing announcements run on their
 * own single-thread executor.
 */
package com.priletro.app;
import base.BaseActivity;
import util.Strings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Network client; its work executor runs every background Task, and its token identifies the
     * current session for the cache checks.
     */
    NativeApi api;
    /**
     * Set by button() whenever a back-style button is created, so it always holds the most
     * recently built one.
     */
    Runnable backAction;
    /**
     * chatList and chatAdapter form one chat view and messageScroll another; chatAtBottom uses
     * chatList when it is set and otherwise falls back to messageScroll.
     */
    ChatMessageAdapter chatAdapter;
    RecyclerView chatList;
    EditText composer;
    ScrollView messageScroll;
    NativeImages photoLoader;
    LinearLayout root;
    EncryptedChatStore store;
    final int ink = Color.rgb(30, 33, 40);
    final int muted = Color.rgb(119, 123, 133);
    /**
     * Current user; its "id" decides which messages are mine and scopes per-user cache entries,
     * and an id of 0 makes cachedGet refuse to run.
     */
    JSONObject me = new JSONObject();
    /**
     * Captured by async and changeSentRequest when work is submitted, so the result can be matched
     * against the screen that asked for it.
     */
    int revision = 0;
    /**
     * Chat partner for typing announcements; 0 or less means no announcements are sent.
     */
    long peerId = 0L;
    Handler handler = new Handler();
    /**
     * One thread keeps typing start and stop messages in submission order.
     */
    final ExecutorService typingWork = Executors.newSingleThreadExecutor();
    /**
     * typingSent records whether the last announcement was a start, and typingLast records when it
     * was sent, in elapsedRealtime milliseconds.
     */
    boolean typingSent = false;
    long typingLast = 0L;
    /**
     * Pending callback that announceTyping cancels on the handler when an explicit stop arrives.
     */
    final Runnable stopTyping = new ActivityAction(this, 7);

    /**
     * Background unit of work whose JSON result is handed to a Done callback.
     */
    public interface Task { JSONObject run() throws Exception; }
    public interface Done { void accept(JSONObject r) throws IOException, JSONException; }

    /**
     * Pairs the signup country field with its name-to-code map so the city lookup can read both.
     */
    public final static class SignupCountryPicker {
        final AutoCompleteTextView input; final Map<String, String> codeByName;
        public SignupCountryPicker(AutoCompleteTextView input, Map<String, String> codeByName) {
            this.input = input; this.codeByName = codeByName;
        }
    }

    /**
     * Static forwarders into private lambda bodies. Several reorder their arguments before
     * forwarding, as accessBuildMessageBubble196, accessDrawCard99 and accessSwipe110 do, so match
     * each call by name, not by position.
     */
    public static void accessShowLogin24(MainActivity activity, EditText email, EditText password, TextView status, View clicked) {
        activity._lambda$showLogin$24(email, password, status, clicked);
    }

    public static void accessShowLogin28(MainActivity activity) {
        activity._lambda$showLogin$28();
    }

    public static void accessRegister88(MainActivity activity) {
        activity._lambda$register$88();
    }

    public static void accessBuildMessageBubble196(MainActivity activity, String choice, JSONObject msg) {
        activity._lambda$buildMessageBubble$196(msg, choice);
    }

    public static void accessOpenChat164(MainActivity activity) {
        activity._lambda$openChat$164();
    }

    public static void accessPhotos313(MainActivity activity, LinearLayout list, JSONObject result) throws JSONException {
        activity._lambda$photos$313(list, result);
    }

    public static void accessSendChatAttachment173(long peer, MainActivity activity, String name, JSONObject result) {
        activity._lambda$sendChatAttachment$173(peer, name, result);
    }

    public static void accessShowActiveSessions259(MainActivity activity, LinearLayout list, JSONObject result) throws JSONException {
        activity._lambda$showActiveSessions$259(list, result);
    }

    public static void accessUploadPhoto316(MainActivity activity, AlertDialog dialog, int slot, boolean ok) {
        activity._lambda$uploadPhoto$316(dialog, slot, ok);
    }

    public static JSONObject accessVerification371(MainActivity activity) throws IOException, JSONException {
        return activity._lambda$verification$371();
    }

    public static JSONObject accessPrompts322(MainActivity activity, JSONArray answers) throws IOException, JSONException {
        return activity._lambda$prompts$322(answers);
    }

    public static JSONObject accessPhotos309(MainActivity activity, long photoId) throws IOException, JSONException {
        return activity._lambda$photos$309(photoId);
    }

    public static void accessRefreshBootInBackground58(MainActivity activity, String token, Exception e) {
        activity._lambda$refreshBootInBackground$58(token, e);
    }

    public static void accessDetails147(MainActivity activity, long memberId, JSONObject result) {
        activity._lambda$details$147(memberId, result);
    }

    public static void accessLoad5(MainActivity activity, LinearLayout list, LinearLayout spinner, Task task, Done done) {
        activity._lambda$load$5(list, spinner, task, done);
    }

    public static void accessAppPreferences331(MainActivity activity, LinearLayout list, JSONObject result) {
        activity._lambda$appPreferences$331(list, result);
    }

    public static JSONObject accessGoogleSignIn37(MainActivity activity) throws IOException, JSONException {
        return activity._lambda$googleSignIn$37();
    }

    public static void accessOpenChat166(MainActivity activity) {
        activity._lambda$openChat$166();
    }

    public static void accessProfile231(MainActivity activity, JSONObject result) throws JSONException {
        activity._lambda$profile$231(result);
    }

    public static void accessSendChatAttachment174(MainActivity activity, long peer, String name, JSONObject result, DialogInterface dialog, int which) {
        activity._lambda$sendChatAttachment$174(peer, name, result, dialog, which);
    }

    public static void accessSentRequests337(MainActivity activity, JSONObject request, View clicked) {
        activity._lambda$sentRequests$337(request, clicked);
    }

    public static void accessLikeMember136(MainActivity activity, JSONObject result) {
        activity._lambda$likeMember$136(result);
    }

    public static JSONObject accessFilters297(MainActivity activity) throws IOException, JSONException {
        return activity._lambda$filters$297();
    }

    public static void accessDeleteOwnAccount252(MainActivity activity, AlertDialog dialog, EditText first, EditText second, DialogInterface shown) {
        activity._lambda$deleteOwnAccount$252(dialog, first, second, shown);
    }

    public static void accessRestoreVideoCallMini14(MainActivity activity, NativeCalls.State state, View clicked) {
        activity._lambda$restoreVideoCallMini$14(state, clicked);
    }

    public static void accessLegal246(MainActivity activity) {
        activity._lambda$legal$246();
    }

    public static void accessSettings263(MainActivity activity) {
        activity._lambda$settings$263();
    }

    public static void accessCallHistory332(MainActivity activity) {
        activity._lambda$callHistory$332();
    }

    public static void accessRenderConversations141(MainActivity activity, LinearLayout list, JSONArray conversations, EditText search) {
        activity._lambda$renderConversations$141(list, conversations, search);
    }

    public static void accessLoadLikes120(MainActivity activity, JSONObject result) {
        activity._lambda$loadLikes$120(result);
    }

    public static void accessChangeSentRequest345(MainActivity activity, int rev, TextView first, TextView second, Exception e) {
        activity._lambda$changeSentRequest$345(rev, first, second, e);
    }

    public static void accessDetails152(MainActivity activity, long memberId) {
        activity._lambda$details$152(memberId);
    }

    public static void accessDrawCard99(MainActivity activity, JSONObject card, ImageView image, LinearLayout dots,
            JSONArray[] photos) {
        activity._lambda$drawCard$99(photos, image, dots, card);
    }

    public static void accessChooseLanguage287(MainActivity activity, String code) {
        activity._lambda$chooseLanguage$287(code);
    }

    public static void accessRefreshBootInBackground59(MainActivity activity, String token) {
        activity._lambda$refreshBootInBackground$59(token);
    }

    public static void accessSwipe110(MainActivity activity, int rev, SwipeMotion motion, JSONObject card, String action) {
        activity._lambda$swipe$110(card, action, rev, motion);
    }

    public static void accessOpenChat167(MainActivity activity) {
        activity._lambda$openChat$167();
    }

    public static void accessBlocked358(MainActivity activity) {
        activity._lambda$blocked$358();
    }

    public static JSONObject accessFetchBoot62(MainActivity activity) {
        return activity._lambda$fetchBoot$62();
    }

    public static void accessLoadSignupCities82(MainActivity activity, String country, AutoCompleteTextView city, long request, String query,
            SignupCountryPicker picker, String selected, ArrayAdapter adapter) {
        activity._lambda$loadSignupCities$82(country, city, request, query, picker, selected, adapter);
    }

    public static void accessSentRequests340(MainActivity activity, JSONObject request, TextView first, TextView second, View clicked) {
        activity._lambda$sentRequests$340(request, first, second, clicked);
    }

    public static JSONObject accessDrawCard98(MainActivity activity, JSONObject card) throws IOException, JSONException {
        return activity._lambda$drawCard$98(card);
    }

    public static void accessDetails155(MainActivity activity, long memberId) {
        activity._lambda$details$155(memberId);
    }

    public static void accessPreviewPublicProfile255(MainActivity activity, LinearLayout list, JSONObject result) throws JSONException {
        activity._lambda$previewPublicProfile$255(list, result);
    }

    public static void accessSettings268(MainActivity activity) {
        activity._lambda$settings$268();
    }

    public static JSONObject accessSafety353(MainActivity activity, long memberId, EditText first, EditText second) throws IOException,
            JSONException {
        return activity._lambda$safety$353(memberId, first, second);
    }

    public static void accessBlocked363(MainActivity activity, LinearLayout list, JSONObject result) throws JSONException {
        activity._lambda$blocked$363(list, result);
    }

    public static void accessSettings270(MainActivity activity) {
        activity._lambda$settings$270();
    }

    public static void accessSignupBirthday76(MainActivity activity, EditText birthday, View clicked) {
        activity._lambda$signupBirthday$76(birthday, clicked);
    }

    public static void accessDrawCard102(MainActivity activity, LinearLayout list, JSONObject result) {
        activity._lambda$drawCard$102(list, result);
    }

    public void addLikeAction(LinearLayout bar, TextView action) {
        // Width 0 with weight 1 and WRAP_CONTENT height gives each action an equal share of the
        // bar, with 3 dp gaps on both sides.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        bar.addView(action, params);
    }

    public void announceTyping(boolean typing) {
        // An explicit stop cancels the scheduled stopTyping so it cannot fire a second stop later.
        if (!typing) handler.removeCallbacks(stopTyping);
        long peer = peerId;
        if (peer > 0 && api != null) {
            long now = SystemClock.elapsedRealtime();
            // Repeat "typing" at most every 1.5 s; send "stopped" only after a start was sent.
            if ((!typing || !typingSent || now - typingLast >= 1500) && (typing || typingSent)) {
                // State is updated before submission, so after shutdown the flags still change
                // even though nothing is sent.
                typingSent = typing; typingLast = now;
                // Copies api and peer into locals so the queued job uses the values from this call
                // even if the fields change before it runs.
                NativeApi client = api;
                if (!typingWork.isShutdown())
                    typingWork.execute(() -> _lambda$announceTyping$199(client, peer, typing));
            }
        }
    }

    public void appPreferences() {
        page();
        LinearLayout list = scroll(root);
        list.addView(button("‹ Settings", new NavigationAction(this, 20)));
        list.addView(title("App preferences"));
        // The result arrives through a LayoutResultCallback that is given this page's list.
        async(new ActivityTask(this, 3), new LayoutResultCallback(this, list, 1));
    }

    public String appVersionLabel() {
        return "Version 1.0.17-direct · build 20";
    }

    // Runs the task on the API worker; the result is only delivered if the screen revision is unchanged.
    public void async(Task task, Done ui) {
        int r = revision;
        api.work.execute(new DispatchRunnable(this, task, r, ui));
    }

    /**
     * The view is size dp square with rounded corners, and the loader asks for a 192 px image when
     * size is 96 or less and 384 px otherwise. For example, size 48 gives 192 and size 120 gives
     * 384.
     */
    public void avatar(LinearLayout parent, JSONObject member, int size) {
        ImageView image = new ImageView(this);
        image.setBackground(bg(-987663, size));
        image.setClipToOutline(true);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        parent.addView(image, new LinearLayout.LayoutParams(dp(size), dp(size)));
        photoLoader.avatar(image, member.optLong("id"), size <= 96 ? 192 : 384);
    }

    /**
     * Radius is in dp and is converted with dp(), like every other size on these screens.
     */
    public GradientDrawable bg(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    public void blockFromLikes(JSONObject member) {
        // The confirm button passes the member to JsonDialogClickListener, and Cancel only
        // dismisses the dialog.
        new NativeAlertDialogBuilder(this).setTitle("Block " + str(member, "full_name") + "?")
            .setMessage("This member and their requests will be removed from your lists.")
            .setNegativeButton("Cancel", null).setPositiveButton("Block", new JsonDialogClickListener(0, this, member)).show();
    }

    public void blocked() {
        page();
        LinearLayout list = scroll(root);
        list.addView(button("‹ My profile", new ScreenAction(this, 12)));
        list.addView(title("Blocked accounts"));
        async(new ActivityFetchTask(this, 2), new LayoutResultCallback(this, list, 5));
    }

    public void boot() {
        // Reads the token on the calling thread so the background boot can compare it with any
        // token set later.
        String token = api.token;
        api.work.execute(new TokenRunnable(this, token, 5));
    }

    /**
     * Fetches boot data when online and caches it under the shared user "0" slot, tagged with
     * tokenTag of the session. Responses with "restricted" are returned without being cached.
     */
    public JSONObject bootData() throws Exception {
        String token = api.sessionToken();
        try {
            if (!internetAvailable()) throw new IOException("Offline");
            JSONObject data = fetchBoot();
            if (data.has("restricted")) return data;
            // The write is made under the store lock and only if the session has not changed since
            // the fetch began, so a sign-out during the request cannot leave another session's
            // data behind.
            synchronized (store) {
                if (token.equals(api.token)) store.execute(obj("user", "0", "key", "offline_boot",
                    "action", "set", "value", obj("session", tokenTag(token), "data", data).toString()));
            }
            return data;
        } catch (IOException e) {
            // A NativeApi.Failure is rethrown as is, so only other IOExceptions, such as the
            // offline one above, fall back to the cache.
            if (e instanceof NativeApi.Failure) throw e;
            JSONObject cached = new JSONObject(store.execute(obj("user", "0",
                "key", "offline_boot", "action", "get")).optString("value", "{}"));
            // The cache is used only when the session is still current and the stored tag matches
            // it; the returned data is marked "_offline" so screens can tell. If either check
            // fails, the original error is rethrown.
            if (token.equals(api.token) && tokenTag(token).equals(cached.optString("session")))
                return cached.getJSONObject("data").put("_offline", true);
            throw e;
        }
    }

    public LinearLayout buildMessageBubble(JSONObject msg) {
        // A message is mine when sender_id equals my id, and that choice sets the bubble colour
        // and whether receipts are shown.
        boolean mine = msg.optLong("sender_id") == me.optLong("id");
        LinearLayout box = column();
        box.setPadding(dp(12), dp(8), dp(12), dp(8));
        box.setBackground(bg(mine ? -729621 : -1118987, 16));
        TextView body = text(msg.isNull("deleted_at") ? str(msg, "message") : "Message deleted", 16, ink);
        boolean call = msg.optBoolean("_call");
        // Call entries reuse the raw message text, drop the deleted placeholder, and open their
        // own click handler.
        if (call) {
            body.setText(msg.optString("message"));
            body.setTextSize(15); body.setTypeface(null, Typeface.BOLD);
            box.setOnClickListener(new MainActivityClickListener(2, this, msg));
        }
        box.addView(body);
        JSONObject extra = msg.optJSONObject("extra");
        // Voice and attachment controls are added only for messages that are not deleted.
        if (extra != null && extra.optBoolean("has_audio") && msg.isNull("deleted_at")) {
            TextView play = button("▶ Voice message", new MainActivityJsonRunnable(11, this, msg));
            play.setContentDescription("Play voice message"); box.addView(play);
        }
        if (extra != null && extra.optBoolean("has_attachment") && msg.isNull("deleted_at")) {
            String name = str(extra, "attachment_name");
            View chip;
            if (ChatMediaPreview.kind(name).equals("file")) {
                chip = button("📎 " + name + " · Download", new AttachmentDownloadRunnable(this, name, msg));
                ((TextView) chip).setTextSize(12);
            } else {
                // For image and media previews, the body is hidden when it only repeats
                // "Attachment: " plus the name, so the text is not shown twice.
                if (str(msg, "message").equals("Attachment: " + name)) body.setVisibility(View.GONE);
                chip = ChatMediaPreview.create(this, msg.optLong("id"), name);
                chip.setOnLongClickListener(new LongClickHandler(1, this, msg));
            }
            box.addView(chip);
        }
        boolean own = mine && !call;
        String edited = msg.isNull("edited_at") ? "" : " · Edited";
        // Only my non-call messages get receipts: a read or delivered message shows " · ✓✓", and
        // one that is neither shows " · ✓".
        String receipt = own ? msg.isNull("read_at") ? msg.isNull("delivered_at") ? " · ✓" : " · ✓✓" : " · ✓✓" : "";
        String label = Strings.concat(new StringBuilder().append(chatDate(str(msg, "created_at"))), edited, receipt);
        TextView meta = text(label, 10, muted);
        // Colour only the receipt ticks: read, delivered, or still pending.
        if (own && !receipt.isEmpty()) {
            SpannableString colored = new SpannableString(label);
            // The span covers the last receipt.length() characters, which is correct because
            // concat adds the receipt last. Read ticks take one colour, delivered ticks another,
            // and pending ticks take muted.
            colored.setSpan(new ForegroundColorSpan(!msg.isNull("read_at") ? -15623859 : !msg.isNull("delivered_at") ? -14382095 : muted), colored.length() - receipt.length(), colored.length(), 0);
            meta.setText(colored);
        }
        // Gravity 5 right-aligns the time; the options button after it has a fixed 28 dp size, and
        // the text takes the remaining width.
        meta.setGravity(5);
        ViewGroup footer = row();
        footer.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        // Every bubble exposes the same explicit options affordance.
        TextView options = chatTool("⋯", "Message options", new MainActivityJsonRunnable(12, this, msg));
        options.setTextSize(18);
        footer.addView(options, new LinearLayout.LayoutParams(dp(28), dp(28)));
        box.addView(footer);
        // A long press on the whole bubble goes to LongClickHandler mode 2, while media previews
        // use mode 1 for their own long press.
        box.setOnLongClickListener(new LongClickHandler(2, this, msg));
        return box;
    }

    // A "‹ …" or "Back to login" button also becomes the system back action.
    public TextView button(String text, Runnable action) {
        // Each back-style button overwrites backAction, so with several on one page, the one
        // created last is the one used.
        if (text.startsWith("‹") || text.equals("Back to login")) backAction = action;
        TextView b = text(text, 15, ink);
        b.setGravity(17);
        b.setPadding(dp(14), dp(14), dp(14), dp(14));
        b.setBackground(bg(Color.rgb(245, 246, 248), 14));
        b.setMinHeight(dp(48));
        // The content description copies the shown text; chatTool later replaces it with a
        // translated description.
        b.setContentDescription(b.getText());
        b.setClickable(true); b.setFocusable(true);
        b.setOnClickListener(new RunnableClickListener(action, 0));
        return b;
    }

    /**
     * Same online-then-cache pattern as bootData, but each entry is stored per user id under
     * cacheKey rather than in the shared slot.
     */
    public JSONObject cachedGet(String path, String cacheKey) throws Exception {
        String token = api.sessionToken();
        long userId = me.optLong("id");
        if (userId == 0 || !token.equals(api.token)) throw new IOException("Session changed");
        try {
            if (!internetAvailable()) throw new IOException("Offline");
            JSONObject data = api.get(path);
            synchronized (store) {
                // The session is checked again inside the lock, so a response that arrives after a
                // session change is never written.
                if (!token.equals(api.token)) throw new IOException("Session changed");
                store.execute(obj("user", String.valueOf(userId), "key", cacheKey,
                    "action", "set", "value", data.toString()));
            }
            return data;
        } catch (IOException e) {
            // A failed session check also rethrows, so the cache of one user is never served after
            // the session changes.
            if (e instanceof NativeApi.Failure || !token.equals(api.token)) throw e;
            JSONObject cached = store.execute(obj("user", String.valueOf(userId),
                "key", cacheKey, "action", "get"));
            String value = cached.optString("value", "");
            // A missing entry, or a stored "null", rethrows the original error instead of
            // returning empty data.
            if (value.isEmpty() || value.equals("null")) throw e;
            return new JSONObject(value).put("_offline", true);
        }
    }

    public String callElapsed(NativeCalls.State state) {
        if (state != null && state.connectedAt > 0) {
            // Time is measured since connectedAt on the elapsedRealtime clock; for example, 125 s
            // gives "02:05". A state that is null or has not connected shows "Connecting…".
            long secs = (SystemClock.elapsedRealtime() - state.connectedAt) / 1000;
            return String.format(Locale.ROOT, "%02d:%02d", secs / 60, secs % 60);
        }
        return "Connecting…";
    }

    public void callEntryOptions(JSONObject entry) {
        String[] choices;
        // Only the sender is offered "Delete for everyone"; others can only delete the entry for
        // themselves.
        if (entry.optLong("sender_id") == me.optLong("id"))
            choices = new String[]{"Delete for me", "Delete for everyone"};
        else
            choices = new String[]{"Delete for me"};
        new NativeAlertDialogBuilder(this).setTitle("Call entry")
            .setItems(choices, new ItemChoiceListener(1, this, entry, choices)).show();
    }

    public void callHistory() {
        page();
        LinearLayout list = scroll(root);
        list.addView(button("‹ My profile", new ActivityAction(this, 0)));
        list.addView(title("Call history"));
        // Uses load instead of async; the result fills the list through LayoutResultCallback mode
        // 11.
        load(new ActivityFetchTask(this, 23), new LayoutResultCallback(this, list, 11));
    }

    public void changeSentRequest(JSONObject request, boolean accept, TextView first, TextView second) {
        // Both buttons are disabled before the request starts, so a second tap cannot submit it
        // again.
        first.setEnabled(false);
        second.setEnabled(false);
        // The revision is read now so the worker result can be matched to this screen.
        int r = revision;
        api.work.execute(() -> _lambda$changeSentRequest$346(request, accept, r, first, second));
    }

    public boolean chatAtBottom() {
        if (chatList != null) {
            ChatMessageAdapter adapter = chatAdapter;
            // An empty adapter never counts as the bottom; otherwise, being unable to scroll
            // further down means the list is at its end.
            return adapter != null && adapter.getItemCount() > 0 && !chatList.canScrollVertically(1);
        }
        ScrollView scroller = messageScroll;
        // Within 120 dp of the end counts as the bottom.
        return scroller != null && scroller.getChildCount() > 0 && messageScroll.getChildAt(0)
            .getHeight() - messageScroll.getScrollY() - messageScroll.getHeight() < dp(120);
    }

    public String chatDate(String iso) {
        try {
            // Converts the ISO offset timestamp to the device zone and formats it in the device
            // locale with a 12-hour clock.
            return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MMM d, yyyy, hh:mm a", Locale.getDefault()));
        } catch (Exception e) {
            // Unparsable input falls back to the raw string with its 'T' replaced by a space.
            return iso.replace('T', ' ');
        }
    }

    public boolean chatKeyboardVisible() {
        // Without a composer there is no chat input, so the keyboard counts as hidden.
        if (composer == null) return false;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            // API 30 and later ask the IME inset directly.
            return insets != null && insets.isVisible(WindowInsets.Type.ime());
        }
        // Older devices: guess from how much of the window is covered.
        Rect visible = new Rect();
        View decor = getWindow().getDecorView();
        decor.getWindowVisibleDisplayFrame(visible);
        // The keyboard counts as visible when more than 140 dp of the root view lies below the
        // visible frame.
        return decor.getRootView().getHeight() - visible.bottom > dp(140);
    }

    public void chatStarters(long peer) {
        // Both the task and its callback are PeerIdCallback instances for the same peer, in modes
        // 5 and 6.
        async(new PeerIdCallback(this, peer, 5), new PeerIdCallback(this, peer, 6));
    }

    public TextView chatTool(String label, String description, Runnable action) {
        // Starts from a normal button, which may also set backAction, then removes its padding,
        // background and focus so it looks like an icon.
        TextView tool = button(label, action);
        tool.setContentDescription(NativeLanguage.translate(this, description));
        tool.setTextColor(-5414247);
        tool.setTextSize(24);
        tool.setPadding(0, 0, 0, 0);
        tool.setBackgroundColor(0);
        tool.setFocusable(false);
        // "Video call" shows a drawn video icon instead of text; the text is cleared and its size
        // set to 0 so only the icon takes up space.
        if (description.equals("Video call")) {
            tool.setText("");
            tool.setTextSize(0);
            tool.setIncludeFontPadding(false);
            tool.setCompoundDrawables(new NavIcon("video", -1, dp(23)), null, null, null);
        }
        return tool;
    }

    public void chooseLanguage() {
        String[] codes = NativeLanguage.codes(this);
        String[] labels = NativeLanguage.labels(this);
        new NativeAlertDialogBuilder(this).setTitle("Language")
            .setSingleChoiceItems(labels, Arrays.asList(codes).indexOf(NativeLanguage.code(this)), new ChoiceClickListener(this, codes, 1))
            .setNegativeButton("Cancel", null).show();
    }
}
