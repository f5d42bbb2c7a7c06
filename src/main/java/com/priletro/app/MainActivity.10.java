/*
 * Runs the main Android screen of a matching and chat client. It loads a signed-in session,
 * renders the discovery card deck, profile editing, preference and explore pages, and opens
 * confirmation dialogs whose choices go to small action objects chosen by an integer code. Session
 * data lives in shared fields such as me, extended, privacy, deck, peerId and the image caches.
 * The rendering methods read these fields, and the deleted-account paths reset them together.
 * fetchBoot gathers the restriction status and three profile requests, finishBoot stores them and
 * navigates, and every failure goes through error(), which picks login feedback, a toast or a
 * logout.
 */
package com.priletro.app;
import base.BaseActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Palette shared by the builders: field() uses ink for input text and muted for labels, and
     * divider() uses line.
     */
    final int ink = Color.rgb(30, 33, 40);
    final int muted = Color.rgb(119, 123, 133);
    final int line = Color.rgb(233, 235, 239);
    NativeApi api;
    NativeCalls calls;
    NativeVoiceNotes voiceNotes;
    String origin;
    LinearLayout root, top, body;
    LinearLayout ongoingCallBanner;
    TextView ongoingCallLabel;
    boolean offlineMode = false;
    /**
     * Filled by finishBoot from the boot result and replaced with empty objects on deleted-account
     * cleanup, so later lookups cannot reach the previous account's fields.
     */
    JSONObject me = new JSONObject(), extended = new JSONObject(), privacy = new JSONObject();
    JSONArray deck = new JSONArray(), chatCalls = new JSONArray();
    /**
     * deckIndex selects the card that drawCard shows, and reaching deck.length() switches to the
     * caught-up page. photoIndex restarts at 0 for every card and moves by one on each photo tap.
     */
    int deckIndex = 0, photoIndex = 0;
    int revision = 0;
    SwipeMotion cardMotion;
    NativePages pages;
    NativeImages photoLoader;
    /**
     * A peerId of 0 means no chat is open. downloadMessage and downloadName keep the attachment
     * chosen for export until the document picker returns.
     */
    long peerId = 0, attachmentPeer = 0;
    long downloadMessage = 0;
    String downloadName = "attachment";
    EditText composer;
    View emojiPanel;
    /**
     * error() reads this name: "restoring" and "login" each change how a failure is reported.
     */
    String screen = "login";
    TextView loginStatus;
    TextView googleButton;
    boolean active = false;
    boolean syncing = false;
    boolean localDeletionPurge = false;
    JSONObject googleFlow = null;
    long googleRetryAt = 0;
    boolean googlePolling = false;
    JSONObject pending = null;
    boolean messageSending = false;
    // Holds at most 36 bitmaps; the oldest inserted entry is dropped first.
    final Map<String, Bitmap> images = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) { return size() > 36; }
    });
    /**
     * Emptied together with images during deleted-account cleanup.
     */
    final Set<String> revokedMedia = Collections.synchronizedSet(new HashSet<>());

    /**
     * Tears down every in-memory trace of a deleted account. Flags stop sending and polling, calls
     * and voice notes are closed, push and notification jobs are disconnected, the token is
     * blanked, and the profile, chat and image caches are emptied. api and pages are used without
     * null checks, so they must exist before this runs. calls, voiceNotes and photoLoader may
     * still be null.
     */
    public void clearDeletedAccountRuntime() {
        localDeletionPurge = true;
        active = false; syncing = false; messageSending = false;
        pending = null; googleFlow = null; googlePolling = false; googleRetryAt = 0;
        NotificationJob.foreground = false;
        if (calls != null) calls.reset();
        if (voiceNotes != null) voiceNotes.close();
        PushService.disconnect(this); NotificationJob.clear(this);
        revision++;
        api.token = "";
        me = new JSONObject(); extended = new JSONObject(); privacy = new JSONObject();
        peerId = 0; attachmentPeer = 0; downloadMessage = 0; composer = null; emojiPanel = null;
        pages.clear(); images.clear(); revokedMedia.clear(); invalidatePages();
        if (photoLoader != null) photoLoader.clear();
    }

    /**
     * Detaches the banner only if it is attached, then drops both references so the next banner is
     * built from scratch.
     */
    public void clearOngoingCallBanner() {
        if (ongoingCallBanner != null && ongoingCallBanner.getParent() instanceof ViewGroup)
            ((ViewGroup) ongoingCallBanner.getParent()).removeView(ongoingCallBanner);
        ongoingCallBanner = null; ongoingCallLabel = null;
    }

    public LinearLayout column() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); return c;
    }

    /**
     * emphasized picks primary or plain styling. The liked colours are applied afterwards, so they
     * override either style.
     */
    public TextView compactLikeAction(String label, Runnable action, boolean emphasized, boolean liked) {
        TextView b = emphasized ? primary(label, action) : button(label, action);
        b.setTextSize(13); b.setMinHeight(dp(40));
        b.setPadding(dp(8), dp(8), dp(8), dp(8));
        if (liked) { b.setTextColor(0xffb13a55); b.setBackground(bg(0xfffff0f3, 10)); }
        return b;
    }

    /**
     * The Sign out choice goes to ActivityDialogAction with code 2, and Cancel just dismisses.
     */
    public void confirmSignOutAll() {
        new NativeAlertDialogBuilder(this).setTitle("Sign out from all devices?")
                .setMessage("This includes the device you are using now.").setNegativeButton("Cancel", null)
                .setPositiveButton("Sign out", new ActivityDialogAction(this, 2)).show();
    }

    /**
     * Keep match has no listener and only closes the dialog. Unmatch hands the peer and the done
     * callback to PeerDialogAction with code 1.
     */
    public void confirmUnmatch(long peer, String name, Runnable done) {
        new NativeAlertDialogBuilder(this).setTitle("Unmatch " + name + "?")
                .setMessage("Chat access will end, but your messages will remain.")
                .setNegativeButton("Keep match", null).setPositiveButton("Unmatch", new PeerDialogAction(this, peer, done, 1))
                .show();
    }

    /**
     * Prompts for the API origin, prefilled with the current one. Connect gets no listener here
     * because a dialog's buttons exist only once it is shown, so DialogInputListener receives the
     * dialog and field at that point.
     */
    public void connection() {
        LinearLayout form = column(); form.setPadding(dp(20), 0, dp(20), 0);
        EditText address = field(form, "Website API origin", origin, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        AlertDialog dialog = new NativeAlertDialogBuilder(this).setTitle("Connect to your website").setView(form)
                .setPositiveButton("Connect", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(new DialogInputListener(1, dialog, address, this));
        dialog.show();
    }

    /**
     * Handles a one-shot notice saved under the "native" preferences. Nothing happens unless both
     * ids are positive and the owner is the signed-in user, and a notice for another owner stays
     * stored. commit() writes the removal synchronously before the caches are dropped. Example:
     * owner 7, id 42, my id 7 and an open chat with peer 42 remove the notice, clear the caches,
     * close that chat and show messages.
     */
    public void consumeDepartedPeerNotice() {
        SharedPreferences store = getSharedPreferences("native", MODE_PRIVATE);
        long owner = store.getLong("departed_peer_notice_owner", 0);
        long id = store.getLong("departed_peer_notice_id", 0);
        if (owner <= 0 || id <= 0 || owner != me.optLong("id")) return;
        store.edit().remove("departed_peer_notice_owner").remove("departed_peer_notice_id").commit();
        pages.clear(); images.clear(); invalidatePages();
        if (photoLoader != null) photoLoader.clear();
        if (peerId == id) { peerId = 0; composer = null; chatCalls = new JSONArray(); }
        navigate("messages"); toast("Removed data from a deleted account");
    }

    /**
     * A positive owner is always removed from storage, even when it names another account, and
     * that case returns false. The method returns true only when it wiped the current session and
     * showed the login page.
     */
    public boolean consumeRemoteDeletionNotice() {
        SharedPreferences store = getSharedPreferences("native", MODE_PRIVATE);
        long owner = store.getLong("deleted_account_notice_owner", 0);
        if (owner <= 0) return false;
        store.edit().remove("deleted_account_notice_owner").commit();
        if (me.optLong("id") != owner) return false;
        clearDeletedAccountRuntime(); showLogin();
        toast("This deleted account's local data was removed");
        return true;
    }

    public void conversationOptions(long peer, String name) {
        new NativeAlertDialogBuilder(this).setTitle(name)
                .setItems(new String[]{"Block", "Report", "Delete all chat"}, new PeerMenuAction(2, peer, this, name)).show();
    }

    /**
     * Expects an ISO-8601 timestamp with an offset. Any parse failure, null included, returns 0
     * instead of throwing.
     */
    public long dateMillis(String date) {
        try { return OffsetDateTime.parse(date).toInstant().toEpochMilli(); }
        catch (Exception e) { return 0; }
    }

    /**
     * Deleting the chat of a peer who is in the current call is refused before the dialog opens.
     * The call state is read once into call.
     */
    public void deleteConversation(long peer, String name) {
        NativeCalls.State call = calls.call;
        if (call != null && call.peer == peer) { toast("End the call before deleting this chat."); return; }
        new NativeAlertDialogBuilder(this).setTitle("Delete all chat with " + name + "?")
                .setMessage("Remove this conversation's messages, shared media and call entries from your chat, including cached copies in this app. The other person keeps their copies. Files you exported outside Priletro are not removed.")
                .setNegativeButton("Keep chat", null).setPositiveButton("Delete all chat", new PeerAction(this, peer, 0)).show();
    }

    /**
     * Does nothing for a null view or one without a ViewGroup parent.
     */
    public void detachCallView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Removes the floating mini view of a video call and clears its references. A null target or a
     * missing host is ignored.
     */
    public void discardVideoCallMini(NativeCalls.State target) {
        if (target == null || target.miniHost == null) return;
        detachCallView(target.miniHost);
        target.miniHost = null;
        target.miniLabel = null;
    }

    /**
     * Uses a dark background for both bars and resets deckIndex so a freshly loaded deck starts at
     * its first card.
     */
    public void discover() {
        body.setBackgroundColor(Color.rgb(18, 18, 22));
        top.setBackgroundColor(Color.rgb(18, 18, 22));
        deckIndex = 0;
        pages.load("discover", true, new ActivityCallback(this, 19), new ActivityCallback(this, 20));
    }

    public void divider(LinearLayout c) {
        View v = new View(this); v.setBackgroundColor(line);
        c.addView(v, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    public void downloadChatAttachment(long message, String name) {
        new NativeAlertDialogBuilder(this).setTitleUserContent(name)
                .setItems(new String[]{"Open / save encrypted on phone", "Export decrypted copy to Files"},
                        new PeerMenuAction(1, message, this, name)).show();
    }

    /**
     * Converts density-independent units to pixels with rounding, for example dp(10) at density
     * 2.75 gives 27.5, which rounds to 28.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rebuilds the body for the current card or, once the deck is used up, for the caught-up page.
     */
    public void drawCard() {
        body.removeAllViews(); photoIndex = 0;
        if (deckIndex >= deck.length()) {
            LinearLayout s = scroll(body); s.addView(text("You’re all caught up", 25, Color.WHITE));
            s.addView(text("Adjust your discovery preferences to meet more people.", 15, Color.LTGRAY));
            s.addView(primary("Discovery preferences", new ScreenAction(this, 8)));
            s.addView(button("Check again", new ScreenAction(this, 9)));
            return;
        }
        JSONObject profile = deck.optJSONObject(deckIndex);
        FrameLayout card = new FrameLayout(this);
        card.setClipToOutline(true);
        card.setBackground(bg(Color.rgb(56, 50, 61), 16));
        // Height 0 with weight 1 lets the card fill whatever space is left above the action row.
        LinearLayout.LayoutParams cardP = new LinearLayout.LayoutParams(-1, 0, 1);
        cardP.setMargins(dp(10), dp(3), dp(10), 0);
        body.addView(card, cardP);
        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(photo, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout segments = row();
        FrameLayout.LayoutParams barsP = new FrameLayout.LayoutParams(-1, dp(10), Gravity.TOP);
        barsP.setMargins(dp(9), dp(9), dp(9), 0);
        card.addView(segments, barsP);
        // A one-element array lets both the async photo loader and the swipe listener share a list
        // that is filled in later, since inner classes can capture only effectively final locals.
        JSONArray[] photos = new JSONArray[]{new JSONArray()};
        async(new ProfileTask(4, this, profile), new CardPhotosDone(this, photos, photo, segments));

        LinearLayout info = column();
        info.setPadding(dp(18), dp(48), dp(18), dp(20));
        // Fades from transparent to near-black behind the text so white labels stay readable over
        // the photo.
        info.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x00000000, 0xec08080c}));
        TextView name = text(str(profile, "full_name") + " " + str(profile, "age"), 30, Color.WHITE);
        name.setTypeface(null, Typeface.BOLD);
        info.addView(name);
        // The distance part is left out when distance_km is null, so a value of 12 gives "city ·
        // 12 km away".
        String details = str(profile, "city") + (profile.isNull("distance_km") ? "" :
            " · " + profile.optInt("distance_km") + " km away");
        info.addView(text(details, 14, Color.WHITE));
        info.addView(text(str(profile, "bio"), 14, Color.WHITE));
        TextView profileButton = button("View profile  ↑", new ProfileAction(14, this, profile));
        profileButton.setBackgroundColor(Color.TRANSPARENT); profileButton.setTextColor(Color.WHITE);
        info.addView(profileButton);
        async(new ProfileTask(5, this, profile), new LayoutDone(this, info, 12));
        card.addView(info, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        card.setContentDescription("Discovery profile. Tap the center or right to see the next photo, left edge for the previous photo. Swipe right to like, left to pass. Buttons are available below.");
        // A swipe maps to a "like" or "pass" call on this profile. A photo tap steps photoIndex
        // and redraws from the shared photo list.
        cardMotion = new SwipeMotion(card, new SwipeMotion.Listener() {
            @Override
            public void choose(boolean like) { swipe(profile, like ? "like" : "pass"); }
            @Override
            public void photo(boolean forward) {
                photoIndex += forward ? 1 : -1; renderPhoto(photo, segments, photos[0]);
            }
        });

        LinearLayout actions = row(); actions.setGravity(Gravity.CENTER);
        String[] labels = {"Rewind last swipe", "Pass profile", "Super Like profile", "Like profile"};
        String[] icons = {"↶", "✕", "★", "♥"};
        int[] colors = {0xffeab853, 0xffff5269, 0xff38b5ff, 0xff24d3a1};
        // The index i, passed to CardButtonAction, follows the labels array: 0 rewind, 1 pass, 2
        // super like, 3 like. Pass and like are drawn at 66dp with 35sp icons, the others at 50dp
        // with 27sp icons.
        for (int i = 0; i < icons.length; i++) {
            TextView b = button(icons[i], new CardButtonAction(this, i, profile, 2));
            b.setPadding(0,0,0,0); b.setIncludeFontPadding(false); b.setContentDescription(labels[i]);
            b.setTextColor(colors[i]); b.setTextSize(i == 1 || i == 3 ? 35 : 27);
            b.setBackground(bg(0xff25252b,40));
            int size = i == 1 || i == 3 ? 66 : 50;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(size), dp(size));
            p.setMargins(dp(8), dp(12), dp(8), dp(12));
            actions.addView(b, p);
        }
        body.addView(actions);
    }

    /**
     * Basic fields are read from me and extended fields from extended. LinkedHashMap keeps the
     * on-screen order for saving. Bio allows several lines and height takes numbers only.
     */
    public void editProfile() {
        page(); LinearLayout c = scroll(root);
        c.addView(button("‹ My profile", new BackAction(this, 21)));
        c.addView(title("Edit profile"));
        Map<String, EditText> basics = new LinkedHashMap<>();
        Map<String, EditText> more = new LinkedHashMap<>();
        String[][] basicFields = {{"full_name", "Name"}, {"city", "City"}, {"bio", "About me"}};
        for (String[] f : basicFields)
            basics.put(f[0], field(c, f[1], str(me, f[0]), f[0].equals("bio")
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT));
        String[][] moreFields = {{"relationship_goal", "Looking for"}, {"hobbies", "Interests (comma separated)"},
                {"languages", "Languages"}, {"occupation", "Job title"}, {"company", "Company"},
                {"education", "Education"}, {"hometown", "Hometown"}, {"height_cm", "Height (cm)"},
                {"personality", "Personality"}, {"pronouns", "Pronouns"}, {"children", "Family plans"},
                {"pets", "Pets"}, {"drinking", "Drinking"}, {"smoking", "Smoking"}, {"exercise", "Workout"},
                {"diet", "Diet"}, {"lifestyle", "Lifestyle"}};
        for (String[] f : moreFields)
            more.put(f[0], field(c, f[1], str(extended, f[0]), f[0].equals("height_cm") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT));
        // The async step gets the extended field map and the page, and the save button receives
        // both maps.
        async(new ActivityCallback(this, 8), new ProfileFieldsDone(this, more, c, 0));
        c.addView(primary("Save profile", new SaveProfileAction(this, basics, more, 10)));
    }

    /**
     * Every touch on the mini view is routed to onVideoMiniTouch along with its call state.
     */
    public void enableVideoMiniDrag(NativeCalls.State target, FrameLayout mini) {
        mini.setOnTouchListener((view, event) -> onVideoMiniTouch(target, view, event));
    }

    /**
     * Decides how a failure is reported. While restoring, it goes back to login. Any error except
     * a 401 shows login feedback on the login page, or a toast elsewhere. A 401 without a token
     * also gets login feedback on that page. Any other 401 logs out. Example: a 500 while browsing
     * gives a toast, and a 401 with a token gives a logout.
     */
    public void error(Exception e) {
        if (screen.equals("restoring")) {
            showLogin();
            toast(e.getMessage() == null ? "Could not restore your session. Please log in." : e.getMessage());
            return;
        }
        boolean unauthorized = e instanceof NativeApi.Failure && ((NativeApi.Failure) e).status == 401;
        // The Google button is re-enabled so the user can try that sign-in again after the
        // failure.
        if (!unauthorized || api.token.isEmpty()) {
            if (screen.equals("login") && loginStatus != null) {
                loginFeedback(e.getMessage() == null ? "Connection unavailable. Please try again." : e.getMessage(), true);
                if (googleButton != null) googleButton.setEnabled(true);
                return;
            }
            if (!unauthorized) {
                toast(e.getMessage() == null ? "Connection unavailable. Try again." : e.getMessage());
                return;
            }
        }
        logout();
        toast("Session expired. Please log in again.");
    }

    /**
     * Each goal button passes its goal text to TextAction with code 8.
     */
    public void explore() {
        LinearLayout c = scroll(body);
        c.addView(title("Find your kind of people"));
        c.addView(text("Different stories. Shared intentions.", 15, muted));
        for (String goal : new String[]{"Serious relationship","Marriage","Friendship","Casual dating","Still figuring it out"}) {
            space(c, 12); TextView b = button(goal + "  →", new TextAction(this, goal, 8));
            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); b.setTextSize(20); b.setPadding(dp(22), dp(32), dp(22), dp(32)); c.addView(b);
        }
        status(true);
    }

    /**
     * Draws the explore shell and title at once, then fills the goal's list asynchronously into
     * the same column.
     */
    public void exploreGoal(String goal) {
        shell("explore"); LinearLayout c = scroll(body); c.addView(title(goal));
        async(new TextTask(this, goal, 4), new LayoutDone(this, c, 4));
    }

    /**
     * The picker result comes back to the activity later under request code 64, so the message and
     * name are kept in fields until then.
     */
    public void exportChatAttachment(long downloadMessage, String downloadName) {
        this.downloadMessage = downloadMessage;
        this.downloadName = downloadName;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/octet-stream");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, downloadName);
        startActivityForResult(intent, 64);
    }

    /**
     * Blocks the calling thread. It checks the restriction first and, when restricted, returns
     * only that result and skips the profile requests. Otherwise the three requests run in
     * parallel and are joined into one object.
     */
    public JSONObject fetchBoot() throws Exception {
        JSONObject restriction = api.get("/account/restriction");
        if (restriction.optBoolean("restricted")) return obj("restricted", restriction);
        CompletableFuture<?> profile = CompletableFuture.supplyAsync(new BootSupplier(this, 0));
        CompletableFuture<?> more = CompletableFuture.supplyAsync(new BootSupplier(this, 1));
        CompletableFuture<?> settings = CompletableFuture.supplyAsync(new BootSupplier(this, 2));
        try {
            return obj("me", profile.join(), "extended", more.join(), "privacy", settings.join());
        } catch (CompletionException e) {
            // Rethrow the original failure of the parallel request.
            Throwable cause = e.getCause();
            // join wraps a failure in a CompletionException, and a supplier may wrap its own
            // checked exception the same way, so one more level is unwrapped before rethrowing.
            if (cause instanceof CompletionException && cause.getCause() != null) cause = cause.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        }
    }

    /**
     * Opens a full-page member view with a Back button. The details for this id are loaded
     * asynchronously into the same column.
     */
    public void details(long id) {
        page(); screen = "member"; LinearLayout c = scroll(root);
        c.addView(button("‹ Back", new ReturnAction(this, 9)));
        async(new PeerTask(this, id, 7), new MemberDetailsDone(this, c, id));
    }

    /**
     * Sets up the preference page header at once and lets the async step add the choices to the
     * same column.
     */
    public void filters() {
        page(); LinearLayout c = scroll(root);
        c.addView(button("‹ Back", new BackAction(this, 19))); c.addView(title("Match preferences"));
        c.addView(text("Choose who you would like to meet. Multiple choices are welcome.", 14, muted));
        async(new ActivityCallback(this, 2), new LayoutDone(this, c, 0));
    }

    /**
     * Adds a label and then a full-width input, and returns the input. The label becomes the
     * content description and the translated hint. The input is single-line unless the type
     * includes the multi-line flag, and 12dp of space follows.
     */
    public EditText field(LinearLayout c, String label, String value, int type) {
        TextView l = text(label, 13, muted); c.addView(l);
        EditText e = new EditText(this); e.setText(value); e.setTextSize(16); e.setTextColor(ink);
        e.setInputType(type); e.setContentDescription(l.getText()); e.setHint(NativeLanguage.translate(this, label));
        e.setSingleLine((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        e.setPadding(dp(14),dp(12),dp(14),dp(12)); e.setBackground(bg(0xfff5f6f8, 10)); c.addView(e, new LinearLayout.LayoutParams(-1,-2));
        space(c, 12); return e;
    }

    /**
     * A restricted account gets only a log-out page and returns before any session data, token or
     * notification state is stored. Otherwise profile data is kept, the token is handed to a
     * background task and saved, notification settings are written before the job is scheduled,
     * and offline mode skips push, goes to messages and ignores the launch intent.
     */
    public void finishBoot(JSONObject boot) throws JSONException {
        offlineMode = boot.optBoolean("_offline");
        if (boot.has("restricted")) {
            page(); LinearLayout c = scroll(root);
            c.addView(title("Account unavailable"));
            c.addView(text(str(boot.getJSONObject("restricted"), "reason"), 16, ink));
            c.addView(button("Log out", new ScreenAction(this, 5)));
            return;
        }
        me = boot.getJSONObject("me");
        extended = boot.getJSONObject("extended");
        privacy = boot.getJSONObject("privacy");
        String token = api.token;
        api.work.execute(new TextAction(this, token, 10));
        SecureSessionToken.put(this, token);
        getSharedPreferences("priletro_notifications", MODE_PRIVATE).edit().putString("origin", origin)
                .putString("uid", String.valueOf(me.optLong("id"))).putBoolean("foreground", true).apply();
        NotificationJob.schedule(this);
        if (!offlineMode) PushService.connect(this);
        // On Android 13 and later the notification permission is asked for at most once. The asked
        // flag is saved before the request, so a refusal is not asked again.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                && !getSharedPreferences("native", MODE_PRIVATE).getBoolean("notification_permission_asked", false)) {
            getSharedPreferences("native", MODE_PRIVATE).edit().putBoolean("notification_permission_asked", true).apply();
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 43);
        }
        navigate(offlineMode ? "messages" : "discover");
        if (!offlineMode) notification(getIntent());
    }

    /**
     * Hands the purge for this owner and preference store to the api work executor with code 1.
     */
    public void finishDeletedAccountPurge(long owner, SharedPreferences preferences, boolean remote) {
        api.work.execute(new PurgeAction(this, owner, preferences, remote, 1));
    }

    /**
     * The email is prefilled from the profile and the password starts empty. Both buttons get no
     * listener here, so AccountDeletionListener, attached once the dialog is shown, receives the
     * dialog and both fields.
     */
    public void deleteOwnAccount() {
        LinearLayout form = column(); form.setPadding(dp(20), dp(8), dp(20), dp(4));
        form.addView(text("This permanently deletes your Priletro profile and account data, including profile photos. Enter your account email and current password to confirm. This cannot be undone.", 14, ink));
        EditText email = field(form, "Account email", str(me, "email"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(form, "Current password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new NativeAlertDialogBuilder(this)
                .setTitle("Delete your account permanently?").setView(form)
                .setNegativeButton("Cancel", null).setPositiveButton("Delete account", null).create();
        dialog.setOnShowListener(new AccountDeletionListener(this, dialog, email, password));
        dialog.show();
    }
}
