/*
 * Drives the signed-in app and its login and signup screens, building every page in code from
 * small view helpers and routing the back button. Background work goes to api.work, and JSON
 * results come back through the Task and Done pair or the numbered task and callback objects. The
 * fields tab, screen, peerId and backAction record where the user is, so navigate and handleBack
 * can choose the next screen. The revision counter is read whenever background work starts and is
 * bumped on logout, which also clears the token, the cached pages, the images and the
 * notifications. Likes, chat timelines and signup cities are assembled from api.get responses.
 */
package com.priletro.app;

import a.BaseActivity;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The api token decides access: navigate sends the user to login whenever it is empty, and logout
 * empties it.
 */
public class MainActivity extends BaseActivity {
    NativeApi api;

    NativePages pages;

    NativeCalls calls;

    /**
     * Photo loader used by image(), which always asks for a 640 width, and cleared on logout.
     */
    NativeImages photoLoader;

    LinearLayout root, body;

    /**
     * Chat input whose window token is used to dismiss the soft keyboard; hideChatKeyboard does
     * nothing while it is null.
     */
    EditText composer;

    /**
     * Login screen status line; loginFeedback does nothing while it is null.
     */
    TextView loginStatus;

    TextView googleButton;

    /**
     * Unit of background work that produces a JSON result; load and async take one together with a
     * Done.
     */
    public interface Task {
        JSONObject run() throws Exception;
    }

    /**
     * Consumer for a Task's JSON result; it may throw IO or JSON errors.
     */
    public interface Done {
        void accept(JSONObject response) throws IOException, JSONException;
    }

    /**
     * Pairs the signup country input with a name-to-code map; loadSignupCities gets the code
     * through signupCountryCodeOrEmpty and stops when it is empty.
     */
    public static final class SignupCountryPicker {
        final AutoCompleteTextView input;
        final Map<String, String> codeByName;

        public SignupCountryPicker(AutoCompleteTextView input, Map<String, String> codeByName) {
            this.input = input;
            this.codeByName = codeByName;
        }
    }

    /**
     * Shared text colours: ink for primary text, muted for secondary text and non-error login
     * feedback.
     */
    final int ink = Color.rgb(30, 33, 40), muted = Color.rgb(119, 123, 133);

    boolean offlineMode = false;

    JSONObject me = new JSONObject();

    /**
     * Generation counter read into a local before background work starts; logout increments it, so
     * a value captured earlier no longer equals the field afterwards.
     */
    int revision = 0;

    /**
     * A value above zero means a chat is open, and handleBack then returns to the messages list.
     */
    long peerId = 0;

    String tab = "discover", screen = "login";

    String googleSignupPhotoData = "";

    boolean googleSignupPhotoPreparing = false;

    ImageView googleSignupPhotoPreview;

    TextView googleSignupPhotoButton;

    JSONObject googleSignupResult;

    /**
     * Bitmap cache capped at 36 entries: the LinkedHashMap keeps insertion order, so adding a 37th
     * entry drops the oldest one inserted. The synchronized wrapper allows access from worker
     * threads as well as the UI thread.
     */
    final Map<String, Bitmap> images = Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>() {
                @Override
                public boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > 36;
                }
            });

    JSONObject googleFlow = null;

    long googleRetryAt = 0;

    boolean googlePolling = false;

    boolean googleStarting = false;

    View emojiPanel;

    /**
     * Screen-specific back handler that handleBack runs in place of its default routing; legal()
     * sets one, for example.
     */
    Runnable backAction;

    public void forgot() {
        LinearLayout form = column();
        EditText email = field(form, "Email address", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The positive button gets a null listener, so the builder attaches no click handler of
        // its own; the show listener receives the dialog and the email field instead.
        AlertDialog dialog = new NativeAlertDialogBuilder(this).setTitle("Reset password").setView(form).setPositiveButton("Send reset link", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(new DialogShowListener(0, dialog, email, this));
        dialog.show();
    }

    public void googleSignIn() {
        // Guards against starting the Google flow twice while a start is already under way; the
        // flag and the disabled button both block repeated taps.
        if (googleStarting) return;
        googleStarting = true;
        googleRetryAt = 0;
        loginFeedback("Opening Google…", false);
        if (googleButton != null) googleButton.setEnabled(false);
        async(new AppPreferencesTask(this, 22), new AppPreferencesTask(this, 23));
    }

    public void googleSignup(JSONObject registration) {
        // Resets the signup photo state from any earlier attempt before the page is rebuilt, so a
        // stale preview or photo payload is not reused.
        googleSignupResult = registration;
        googleSignupPhotoData = "";
        googleSignupPhotoPreparing = false;
        googleSignupPhotoPreview = null;
        googleSignupPhotoButton = null;
        page();
        LinearLayout layout = scroll(root);
        layout.addView(title("Finish your Google signup"));
        layout.addView(text("Name from Google: " + str(registration, "name"), 16, ink));
        layout.addView(text("Verified email: " + str(registration, "email"), 14, muted));
        layout.addView(text("Your Google name and email are filled automatically. Google does not share your birthday or gender, so enter those here. City, country, phone and other profile details can be added later.", 14, muted));
        EditText birthday = signupBirthday(layout);
        Spinner gender = select(layout, "Gender", new String[]{"Choose gender", "Male", "Female", "Non-binary", "Transgender man", "Transgender woman", "Genderfluid", "Agender", "Other", "Prefer not to say"}, "");
        layout.addView(text("Profile photo (optional)", 13, muted));
        LinearLayout photoRow = row();
        photoRow.setGravity(Gravity.CENTER_VERTICAL);
        googleSignupPhotoPreview = new ImageView(this);
        googleSignupPhotoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        googleSignupPhotoPreview.setBackground(bg(0xfff1eef5, 14));
        photoRow.addView(googleSignupPhotoPreview, new LinearLayout.LayoutParams(dp(92), dp(116)));
        googleSignupPhotoButton = button("Choose a photo", new MainActivityTask(this, 17));
        // Width 0 with weight 1 lets the button take the row's remaining width beside the fixed 92
        // by 116 dp preview.
        LinearLayout.LayoutParams photoButtonLp = new LinearLayout.LayoutParams(0, -2, 1);
        photoButtonLp.leftMargin = dp(12);
        photoRow.addView(googleSignupPhotoButton, photoButtonLp);
        layout.addView(photoRow);
        space(layout, 10);
        layout.addView(text("Only adults 18+ can create an account. Add a photo now or later from your profile.", 13, muted));
        CompoundButton adult = signupAgreement(layout);
        TextView create = primary("Create my account",
                new MultiArgRunnable(this, birthday, gender, registration, adult, 5));
        // Starts disabled, and the adult agreement toggle's listener is handed this button.
        create.setEnabled(false);
        adult.setOnCheckedChangeListener(new CheckedChangeListener(create, 0));
        layout.addView(create);
        layout.addView(button("Back to login", new MainActivityTask(this, 18)));
    }

    public void handleBack() {
        // Priority order: an active call that can be minimised takes the back press first; an
        // unanswered incoming offer blocks it; then the emoji panel, the keyboard and a screen's
        // backAction; then default routing.
        if (calls != null && calls.minimize()) return;
        if (calls != null && calls.call != null && calls.call.incomingOffer != null) {
            toast("Answer or decline the incoming call.");
            return;
        }
        if (emojiPanel != null && emojiPanel.getVisibility() == View.VISIBLE) {
            hideChatInputOverlays();
        } else if (chatKeyboardVisible()) {
            hideChatKeyboard();
        } else if (backAction != null) backAction.run();
        else if (me.optLong("id") > 0) {
            if (peerId > 0) navigate("messages");
            else if (!tab.equals("discover")) navigate("discover");
            else moveTaskToBack(true);
        } else if (!screen.equals("login")) showLogin();
        else moveTaskToBack(true);
    }

    public void heartbeat() {
        // The revision is captured here on the UI thread and handed to the worker together with
        // the activity.
        int rev = revision;
        api.work.execute(new IntMainActivityTask(this, rev, 3));
    }

    public void help() {
        page();

        LinearLayout page = scroll(root);

        page.addView(button("‹ Settings", new MainActivityRunnable(this, 18)));

        page.addView(title("Help & support"));

        Spinner kind = select(page, "Category", new String[]{"Bug", "Account", "Safety", "Suggestion"}, "Bug");

        // This local named body shadows the field of the same name for the rest of the method.
        EditText body = field(page, "Tell us what happened", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        page.addView(primary("Send request", new CallbackRunnable(this, kind, body, 13)));

    }

    public void hideChatInputOverlays() {
        if (emojiPanel != null) emojiPanel.setVisibility(View.GONE);
        hideChatKeyboard();
    }

    public void hideChatKeyboard() {
        if (composer == null) return;
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(composer.getWindowToken(), 0);
    }

    public void image(ImageView imageView, long userId) {
        photoLoader.photo(imageView, userId, 640);
    }

    public boolean internetAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
            // A network counts only when it is active and reports the INTERNET capability.
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
            // Assume online when connectivity cannot be determined.
            return true;
        }
    }

    public void invalidatePages() {
        pages.clear();
        pages.forget("page_profile");
        pages.forget("conversations");
    }

    public void item(LinearLayout page, String label, String value, Runnable action) {
        LinearLayout entry = row();
        entry.setPadding(0, dp(10), 0, dp(10));
        TextView key = text(label, 15, ink);
        entry.addView(key, new LinearLayout.LayoutParams(0, -2, 1));
        // The value is capped at 160 dp so a long value cannot push the label out; the chevron is
        // appended to the text itself.
        TextView val = text(value + "  ›", 13, muted);
        val.setMaxWidth(dp(160));
        entry.addView(val);
        entry.setContentDescription(key.getText());
        entry.setClickable(true);
        entry.setFocusable(true);
        entry.setOnClickListener(new RunnableClickListener(action, 1));
        page.addView(entry, new LinearLayout.LayoutParams(-1, dp(56)));
        divider(page);
    }

    public void legal() {
        page();
        // The same runnable serves handleBack and the visible back button, so both leave this page
        // the same way.
        backAction = new MainActivityRunnable(this, 22);

        LinearLayout page = scroll(root);

        page.addView(button("‹ Settings", backAction));

        page.addView(title("Legal"));

        page.addView(text("Your rights, privacy choices and the rules that keep Priletro respectful.", 15, muted));

        item(page, "Terms of Service", "Accounts, dating and your rights", new MainActivityRunnable(this, 23));

        item(page, "Privacy Policy", "Your data and choices", new MainActivityRunnable(this, 24));

        item(page, "Community Guidelines", "Respect, consent and safety", new MainActivityRunnable(this, 25));

        page.addView(text("Policy version 2026-10-26\nContact: support@mail.example", 13, muted));
    }

    public void likeAction(String path, String success) {
        // The path goes to the first callback and the success message to the second, both built on
        // this activity.
        async(new MainActivityTaskCallback2(this, path, 1), new MainActivityTaskCallback2(this, success, 2));
    }

    public void likeMember(LinearLayout parent, JSONObject user, String mode) {
        LinearLayout card = column();
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(bg(0xfffffbfd, 14));

        LinearLayout profileRow = row();

        avatar(profileRow, user, 52);

        LinearLayout details = column();
        details.setPadding(dp(10), 0, 0, 0);
        TextView name = text(str(user, "full_name"), 16, ink);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(name);
        String city = str(user, "city");
        // Any mode not listed here, including blocked, shows Blocked account; the action buttons
        // below follow the same fallback.
        String status = mode.equals("received") ? "Wants to match with you"
                : mode.equals("sent") ? "Waiting for acceptance"
                : mode.equals("passed") ? "Passed in Discover"
                : mode.equals("rejected") ? "Request declined" : "Blocked account";
        details.addView(text((city.isEmpty() ? "" : city + " · ") + status, 12, muted));
        profileRow.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
        profileRow.setClickable(true);
        profileRow.setFocusable(true);
        profileRow.setContentDescription("View " + str(user, "full_name") + " profile");
        profileRow.setOnClickListener(new ArgsClickListener(this, mode, user, 1));
        card.addView(profileRow);

        LinearLayout actions = row();
        actions.setPadding(0, dp(7), 0, 0);
        // Matches return early after adding the card, which leaves the layout the same as in the
        // shared path at the end.
        if (mode.equals("matches")) {
            addLikeAction(actions, compactLikeAction("Chat", new MainActivityJsonRunnable(2, this, user), true, false));
            addLikeAction(actions, compactLikeAction("Unmatch", new MainActivityJsonRunnable(3, this, user), false, true));
            card.addView(actions);
            parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
            space(parent, 8);
            return;
        } else if (mode.equals("received")) {
            addLikeAction(actions, compactLikeAction("Accept", new MainActivityJsonRunnable(4, this, user), true, false));
            addLikeAction(actions, compactLikeAction("Decline", new MainActivityJsonRunnable(5, this, user), false, false));
            addLikeAction(actions, compactLikeAction("Block", new MainActivityJsonRunnable(6, this, user), false, true));
        } else if (mode.equals("sent")) {
            addLikeAction(actions, compactLikeAction("Cancel", new MainActivityJsonRunnable(7, this, user), false, false));
            addLikeAction(actions, compactLikeAction("Block", new MainActivityJsonRunnable(8, this, user), false, true));
        } else if (mode.equals("passed")) {
            addLikeAction(actions, compactLikeAction("Undo pass", new MainActivityJsonRunnable(9, this, user), false, false));
        } else if (mode.equals("rejected")) {
            addLikeAction(actions, compactLikeAction("Allow again", new MainActivityJsonRunnable(10, this, user), false, false));
            addLikeAction(actions, compactLikeAction("Block", new MainActivityJsonRunnable(0, this, user), false, true));
        } else {
            addLikeAction(actions, compactLikeAction("Unblock", new MainActivityJsonRunnable(1, this, user), false, false));
        }
        card.addView(actions);
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
        space(parent, 8);
    }

    public String likesEmptyCopy(String mode) {
        return mode.equals("received") ? "No pending match requests received."
                : mode.equals("sent") ? "No pending match requests sent."
                : mode.equals("passed") ? "No passed profiles."
                : mode.equals("rejected") ? "No declined requests."
                : mode.equals("matches") ? "No matches yet." : "No blocked accounts.";
    }

    public JSONArray likesForTab(JSONObject data, String mode) {
        // Received likes are filtered through pendingLikes; every other mode returns its array as
        // stored, and a missing key yields an empty array.
        if (mode.equals("received")) return pendingLikes(data.optJSONArray("received") == null ? new JSONArray() : data.optJSONArray("received"));
        JSONArray values = data.optJSONArray(mode);
        return values == null ? new JSONArray() : values;
    }

    public String likesTabLabel(String mode) {
        return mode.equals("received") ? "Received" : mode.equals("sent") ? "Sent"
                : mode.equals("passed") ? "Passed" : mode.equals("rejected") ? "Rejected"
                : mode.equals("matches") ? "Matches" : "Blocked";
    }

// Signature of a list payload that ignores the contacts' last-seen timestamps

    public String listSignature(JSONObject source) {
        try {
            // Round-trips through a string to make a deep copy, so removing the last-seen keys
            // never touches the caller's object. If anything throws, the raw payload string is
            // returned instead.
            JSONObject copy = new JSONObject(source.toString());
            JSONArray contacts = copy.optJSONArray("contacts");
            for (int i = 0; contacts != null && i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (contact != null) { contact.remove("last_seen_at"); contact.remove("last_seen"); }
            }
            return copy.toString();
        } catch (Exception ignored) { return source.toString(); }
    }

    public void load(Task task, Done done) {
        int rev = revision;

        // The spinner goes into root on the form screen and into body elsewhere; with neither
        // built, the work runs without any loading indicator.
        LinearLayout page = screen.equals("form") ? root : body;

        if (page == null) {
            async(task, done);
            return;
        }

        LinearLayout spinner = row();
        spinner.setPadding(dp(16), dp(12), dp(16), dp(12));
        spinner.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(24), dp(24)));
        page.addView(spinner);

        // The worker receives the page and the spinner together with the captured revision and the
        // callbacks.
        api.work.execute(new LayoutTask(this, task, rev, page, spinner, done));
    }

    public void loadConversations() {
        pages.load("conversations", true, new MainActivityTaskCallback(this, 20), new MainActivityTaskCallback(this, 21));
    }

    public void loadLikes() {
        pages.load("likes", false, new MainActivityTaskCallback(this, 17), new MainActivityTaskCallback(this, 18));
    }

    public JSONObject loadLikesData() throws IOException, JSONException {
        // Six GETs run one after another on the calling thread; only received and matches request
        // a limit of 100.
        JSONArray received = api.get("/likes/received?limit=100").optJSONArray("likes");
        JSONArray sent = api.get("/likes/sent").optJSONArray("likes");
        JSONArray passed = api.get("/community/passed").optJSONArray("members");
        JSONArray rejected = api.get("/community/rejected").optJSONArray("members");
        JSONArray blocked = api.get("/blocks").optJSONArray("users");
        JSONArray matches = api.get("/matches?limit=100").optJSONArray("matches");
        // Each missing array is replaced by an empty one, so likesForTab and the page builders
        // never see null.
        return obj("received", received == null ? new JSONArray() : received,
                "sent", sent == null ? new JSONArray() : sent,
                "passed", passed == null ? new JSONArray() : passed,
                "rejected", rejected == null ? new JSONArray() : rejected,
                "blocked", blocked == null ? new JSONArray() : blocked,
                "matches", matches == null ? new JSONArray() : matches);
    }

    public void loadSignupCities(SignupCountryPicker picker, AutoCompleteTextView inputView, ArrayAdapter<String> suggestions, String query) {
        String code = signupCountryCodeOrEmpty(picker);
        if (code.isEmpty()) return;
        // Bumps a per-view Long counter kept in the view's tag, where a missing or non-Long tag
        // counts as 0: a tag of 4 becomes 5. The new id travels with the request together with the
        // code and the query.
        long id = (inputView.getTag() instanceof Long ? (Long) inputView.getTag() : 0) + 1;
        inputView.setTag(id);
        // Uri.encode escapes the code and the typed query so characters such as spaces or & cannot
        // break the query string.
        String path = "/international/cities?country_code=" + Uri.encode(code) + "&q=" + Uri.encode(query) + "&limit=100";
        api.work.execute(new CountryPickerRunnable(this, path, inputView, id, code, picker, query, suggestions));
    }

    public void location() {
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 42. The method returns with no location here, and nothing in it retries
            // once permission is granted.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 42);
            return;

        }

        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Asks the network provider for a single fix delivered on the main looper; any
            // exception thrown by the request is reported through error.
            manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationUpdateListener(this), getMainLooper());
            toast("Getting approximate location…");
        } catch (Exception e) {
            error(e);
        }
    }

    public void loginFeedback(String message, boolean error) {
        if (loginStatus == null) return;
        loginStatus.setText(message);
        // Errors show in red and everything else in the muted colour; an empty message hides the
        // line.
        loginStatus.setTextColor(error ? 0xffc32f4b : muted);
        loginStatus.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void logout() {
        if (calls != null) calls.reset();
        PushService.disconnect(this);
        googleFlow = null;
        googlePolling = false;
        // The draft is saved before me is replaced, while the current identity is still set.
        saveDraft();
        // The user id is read before me is reset, so the worker below receives the signed-out
        // account's id.
        long id = me.optLong("id");

        // Bumping the revision makes any revision captured by work started before logout differ
        // from the field.
        revision++;

        api.token = "";

        me = new JSONObject();

        pages.clear();

        images.clear();

        invalidatePages();
        if (photoLoader != null) photoLoader.clear();
        NotificationJob.clear(this);

        api.work.execute(new MainActivityRunnable2(this, id, 4));

        showLogin();
    }

    /**
     * Interleaves chat messages with call records as synthetic entries flagged _call, which
     * messageOptions routes to callEntryOptions. Only calls with this peer created strictly after
     * since are added.
     */
    public JSONArray mergeChatTimeline(JSONArray messages, JSONArray records, long peerId, String since) {
        ArrayList<JSONObject> merged = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) merged.add(messages.optJSONObject(i));
        for (int i = 0; i < records.length(); i++) {
            JSONObject call = records.optJSONObject(i);
            if (call == null || call.optLong("peer_id") != peerId) continue;
            if (dateMillis(call.optString("created_at")) <= dateMillis(since)) continue;
            String state = call.optString("state"), mode = call.optString("mode");
            String label = mode.equals("video") ? "Video call" : "Voice call";
            long connected = dateMillis(call.optString("connected_at")), ended = dateMillis(call.optString("ended_at"));
            // When the call connected and then ended, its length is shown as minutes plus leftover
            // seconds. For example, connected at 0 and ended at 125000 ms gives 125000/60000 = 2
            // min and 125 % 60 = 5 sec; without an end the call is In progress, and otherwise the
            // state picks the label.
            String outcome = connected > 0 && ended > connected ? (ended - connected) / 60000 + " min " + ((ended - connected) / 1000) % 60 + " sec"
                    : connected > 0 ? "In progress" : state.equals("missed") ? "Missed" : state.equals("rejected") ? "Declined"
                    : state.equals("ringing") || state.equals("connecting") ? "Calling…" : "Not answered";
            merged.add(obj("_call", true, "_call_id", call.optString("call_id"), "_video", mode.equals("video"),
                    "sender_id", call.optLong("caller_id"), "message", "☎ " + label + " · " + outcome,
                    "created_at", call.optString("created_at")));
        }
        // Timestamps are parsed once per entry, keyed by object identity, before sorting.
        // Collections.sort is stable, so entries with equal times keep messages ahead of calls.
        IdentityHashMap<JSONObject, Long> times = new IdentityHashMap<>();
        for (JSONObject object : merged) times.put(object, dateMillis(object.optString("created_at")));
        Collections.sort(merged, (left, right) -> Long.compare(times.get(left), times.get(right)));
        return new JSONArray(merged);
    }

    public void messageOptions(JSONObject message) {
        if (message.optBoolean("_call")) {
            callEntryOptions(message);
            return;
        }
        // Only the sender's own messages that have no deleted_at value, including when the key is
        // absent, offer editing and delete for everyone; everything else offers only delete for
        // me.
        String[] options = message.optLong("sender_id") == me.optLong("id") && message.isNull("deleted_at")
                ? new String[]{"Edit message", "Delete for me", "Delete for everyone"}
                : new String[]{"Delete for me"};
        new NativeAlertDialogBuilder(this).setTitle("Message options").setItems(options, new ArrayClickListener(0, this, message, options)).show();
    }

    public void navigate(String view) {
        // When offline with no connection, every view except messages and profile is redirected to
        // messages. The token check that follows still applies, so this never skips login.
        if (offlineMode && !internetAvailable() && !view.equals("messages") && !view.equals("profile")) {
            toast("Connect to load new members. Saved chats are available offline.");
            view = "messages";
        }
        if (api.token.isEmpty()) {
            showLogin();
            return;
        }

        // The shell is built before the switch, so a view name with no case gets the shell and no
        // content.
        shell(view);

        switch (view) {

            case "discover":

                discover();

                break;

            case "explore":

                explore();

                break;

            case "messages":

                loadConversations();

                break;

            case "likes":

                loadLikes();

                break;

            case "profile":

                profile();

                break;

        }

    }

}
