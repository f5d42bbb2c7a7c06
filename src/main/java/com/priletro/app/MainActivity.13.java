/*
 * Builds and drives the app's main screens (profile, photos, prompts, sign-up, conversation list,
 * likes, chat messages and the video-call mini window) by rebuilding view trees under `root` or
 * `body`. Most screens clear their container, add a scroll column and pass loader and renderer
 * objects to `async` or `load`, which fill the column later. Shared fields such as `me`, `peerId`,
 * `revision`, `chatPaintGeneration` and the fingerprints carry state between renders and let
 * delayed callbacks tell whether their screen is still current. Document pickers are launched with
 * distinct request codes so each result can be told apart when it comes back. Account deletion
 * writes a marker to the "native" preferences first, so `resumeDeletedAccountPurge` can finish an
 * interrupted purge on a later launch.
 */
package com.priletro.app;

import base.BaseActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * `get` returns JSON objects for paths such as "/me", and `work` is the executor that
     * background jobs are handed to.
     */
    NativeApi api;
    /**
     * `root` hosts full-screen pages such as photos and sign-up; `body` holds the content that
     * renderConversations, renderLikes and renderProfile replace; `messages` is the column
     * renderMessages fills when there is no adapter.
     */
    LinearLayout root, body, messages;
    /**
     * Parent that reattachVideoCallMini moves the mini video window into.
     */
    FrameLayout callOverlayHost;
    NativeCalls calls;
    /**
     * When both `chatAdapter` and `chatList` are set, renderMessages passes rows to the adapter
     * instead of building bubbles.
     */
    ChatMessageAdapter chatAdapter;
    RecyclerView chatList;
    EditText composer;
    TextView googleSignupPhotoButton;
    /**
     * Must be non-null for readGoogleSignupPhoto to do anything; it is captured and passed to the
     * background job.
     */
    JSONObject googleSignupResult;
    EncryptedMediaStore mediaStore;
    /**
     * Viewport around `messages`; its scroll offset is read before each re-render so the position
     * can be kept.
     */
    ScrollView messageScroll;
    NativePages pages;
    final int pink = Color.rgb(255, 68, 93), ink = Color.rgb(30, 33, 40), muted = Color.rgb(119, 123, 133);
    /**
     * Bumped by every positionChatBeforeDraw call; a pending listener acts only if it still holds
     * the latest value.
     */
    int chatPaintGeneration = 0;
    /**
     * Taken from the "_offline" flag of the last conversation list or profile that was rendered.
     */
    boolean offlineMode = false;
    /**
     * Replaced in renderProfile; its "id" is the current user's id, used for bubble alignment,
     * drafts, the gallery path and the purge owner. It starts empty, so optLong("id") gives 0
     * until a profile is rendered.
     */
    JSONObject me = new JSONObject();
    JSONObject extended = new JSONObject();
    /**
     * May go below zero or past the end; renderPhoto wraps it into range before use.
     */
    int photoIndex = 0;
    /**
     * Captured when a chat reveal is scheduled; if it changes before the next draw, that reveal is
     * skipped.
     */
    int revision = 0;
    /**
     * 0 means no conversation is open; saveDraft does nothing then.
     */
    long peerId = 0L;
    String profileFingerprint = "";
    /**
     * Key of the selected likes tab, one of the six keys used in renderLikes.
     */
    String likesTab = "received";
    /**
     * Last likes payload, kept so a tab tap can re-render without fetching again.
     */
    JSONObject likesPayload = new JSONObject();
    boolean googleSignupPhotoPreparing = false;
    /**
     * Records which conversation was open when the attachment picker was launched, since `peerId`
     * may change before the result arrives.
     */
    long attachmentPeer = 0;
    /**
     * Non-null while a Google sign-in is pending; `googleExpires` is its deadline in epoch
     * milliseconds, `googleRetryAt` the earliest time of the next poll, and `googlePolling` is
     * true while a poll is in flight.
     */
    JSONObject googleFlow = null;
    long googleExpires = 0L;
    long googleRetryAt = 0L;
    boolean googlePolling = false;
    /**
     * Signature of the last conversation or likes payload, as computed by listSignature.
     */
    String listFingerprint = "";
    // Media keys ("peer:name") removed locally; pending loads for them must not repaint.
    final Set<String> revokedMedia = Collections.synchronizedSet(new HashSet<>());

    /**
     * Holds the country field together with its display-name-to-code map; signupCountry creates
     * it, and it is passed to signupCityPicker and submitSignup.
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
     * Builds the page synchronously (back button, title, and an add button that opens the image
     * picker), then fills column `c` from a background load.
     */
    public void photos() {
        page();
        LinearLayout c = scroll(root);
        c.addView(button("\u2039 My profile", new ProfileAction(this, 10)));
        c.addView(title("My Photos"));
        c.addView(primary("Add photo", () -> pickPhoto()));
        async(new PageLoad(this, 1), new LayoutRenderer(this, c, 3));
    }

    public void pickChatAttachment() {
        // Saved before the picker opens so the result can be tied to the conversation that was
        // open when the user started the pick.
        attachmentPeer = peerId;
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.setType("*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        startActivityForResult(intent, 63);
    }

    public void pickGoogleSignupPhoto() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.setType("image/*");
        intent.addCategory("android.intent.category.OPENABLE");
        // Code 65 keeps this image pick apart from the profile photo pick, which uses 61.
        startActivityForResult(intent, 65);
    }

    public void pickPhoto() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.setType("image/*");
        intent.addCategory("android.intent.category.OPENABLE");
        // Request code 61 marks the result as a profile photo.
        startActivityForResult(intent, 61);
    }

    // Keep exactly one background poll running and stop once the sign-in flow has expired.
    public void pollGoogle() {
        // All three gates must pass: a flow is pending, no poll is in flight and the retry time
        // has come. For example, with `googleRetryAt` set to now plus 2000 ms, every call in the
        // next two seconds returns without doing anything.
        if (this.googleFlow != null && !googlePolling && System.currentTimeMillis() >= googleRetryAt) {
            // Expiry is checked only after the gates pass; clearing `googleFlow` makes later calls
            // stop at the first test.
            if (System.currentTimeMillis() > googleExpires) {
                this.googleFlow = null;
                loginFeedback("Google sign-in expired. Tap Continue with Google to try again.", true);
                return;
            }
            // Set before dispatch so an overlapping call cannot start a second poll.
            googlePolling = true;
            // Both steps get the same captured flow, even if `googleFlow` is replaced while the
            // poll runs.
            JSONObject flow = this.googleFlow;
            async(new GooglePollStep(0, this, flow), new GooglePollStep(1, this, flow));
        }
    }

    // Hide the message list until its next layout pass, then scroll it and show it again,
    // unless a newer render has replaced it in the meantime.
    public void positionChatBeforeDraw(boolean latest, int oldY) {
        // The listener later compares these captures with the fields, so a render that has since
        // swapped the list or viewport is left alone.
        LinearLayout content = messages;
        ScrollView viewport = messageScroll;
        int stamp = revision;
        // If two renders run close together and take generations 5 and 6, the listener holding 5
        // sees 6 and skips; only the newer one scrolls and reveals.
        int generation = ++chatPaintGeneration;
        // Hidden so the jump from the old scroll position to the new one is never drawn.
        content.setAlpha(0.0f);
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing a listener from an observer that is no longer alive throws, hence the
                // check; removing it first makes it run only once.
                if (content.getViewTreeObserver().isAlive()) {
                    content.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                if (stamp == revision && generation == chatPaintGeneration) {
                    if (content == messages && viewport == messageScroll) {
                        // Largest scroll offset: content height minus the viewport's inner height.
                        // For content 2000, viewport 800 and padding 16 + 16, max = 2000 - 800 +
                        // 32 = 1232.
                        int max = Math.max(0, content.getHeight() - viewport.getHeight()
                                + viewport.getPaddingTop() + viewport.getPaddingBottom());
                        // Goes to the bottom when `latest` is set; otherwise it keeps the old
                        // offset, clamped, so oldY 1500 becomes 1232.
                        viewport.scrollTo(0, latest ? max : Math.min(oldY, max));
                        content.setAlpha(1.0f);
                    }
                }
                // Returning true lets the current frame draw.
                return true;
            }
        });
        // Forces a layout pass so that a pre-draw callback happens even when nothing else changed.
        content.requestLayout();
    }

    public void previewPublicProfile() {
        page();
        LinearLayout c = scroll(root);
        c.addView(button("\u2039 Settings", new ProfileAction(this, 13)));
        c.addView(title("Profile preview"));
        // Uses `load` rather than `async`, with loader 3 and renderer 6, to fill the preview
        // column.
        load(new PageLoad(this, 3), new LayoutRenderer(this, c, 6));
    }

    public TextView primary(String s, Runnable runnable) {
        TextView view = button(s, runnable);
        view.setTextColor(Color.WHITE);
        // Style 1 is Typeface.BOLD; the gradient runs from coral on the left to `pink` and
        // replaces any background set by button.
        view.setTypeface(null, 1);
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.rgb(255, 101, 88), pink}));
        return view;
    }

    public void profile() { pages.load("page_profile", true, new PageLoad(this, 6), new PageLoad(this, 7)); }

    /**
     * Runs four requests one after another, and any failure throws, so a partial result is never
     * returned. Its keys match what renderProfile reads; the gallery path uses the id already held
     * in `me`, not the user fetched here.
     */
    public JSONObject profileData() throws IOException, JSONException { return obj("user", api.get("/me").getJSONObject("user"), "profile", api.get("/me/extended").getJSONObject("profile"), "gallery", api.get("/gallery/"+me.optLong("id")), "prompts", api.get("/experience/prompts")); }

    public void prompts() {
        page();
        LinearLayout c = scroll(root);
        c.addView(button("\u2039 My profile", new ProfileAction(this, 7)));
        c.addView(title("My Prompts"));
        // The page header is built now; the prompt list arrives from callback 21 through renderer
        // 2.
        async(new ActivityCallback(this, 21), new LayoutRenderer(this, c, 2));
    }

    // Persist the purge marker first so an interrupted purge is resumed on the next launch.
    public void purgeDeletedAccountLocally() {
        // Read once, so the stored marker and the final purge step name the same account.
        long owner = me.optLong("id");
        SharedPreferences prefs = getSharedPreferences("native", 0);
        // `commit` writes synchronously, so the marker is on disk before any cleanup starts.
        prefs.edit().putBoolean("deleted_account_purge_pending", true)
                .putLong("deleted_account_purge_owner", owner).commit();
        clearDeletedAccountRuntime();
        showDeletedAccountPurge();
        // The last argument is true here and false when resumeDeletedAccountPurge runs the purge.
        finishDeletedAccountPurge(owner, prefs, true);
    }

    public void readGoogleSignupPhoto(Uri uri) {
        JSONObject signupResult = this.googleSignupResult;
        // Without a pending Google sign-up result there is nothing to attach the photo to.
        if (signupResult == null) {
            return;
        }
        // Raised before the button is disabled; the button shows progress while the photo is
        // prepared.
        googleSignupPhotoPreparing = true;
        TextView photoButton = this.googleSignupPhotoButton;
        if (photoButton != null) {
            photoButton.setEnabled(false);
            this.googleSignupPhotoButton.setText("Preparing photo\u2026");
        }
        // Reading the Uri happens on the `work` executor; job 17 gets both the Uri and the
        // captured sign-up result.
        api.work.execute(new UriWork(this, uri, signupResult, 17));
    }

    public void reattachVideoCallMini(NativeCalls.State state) {
        if (state != null) {
            View miniHost = state.miniHost;
            if (miniHost != null && callOverlayHost != null) {
                // Moves the mini window only if it is not already in the overlay; it is detached
                // first because a view with a parent cannot be added to another one.
                if (miniHost.getParent() != callOverlayHost) {
                    detachCallView(state.miniHost);
                    // 180 x 252 dp; gravity 85 is Gravity.BOTTOM (80) | Gravity.RIGHT (5), so it
                    // sits in the bottom-right corner.
                    callOverlayHost.addView(state.miniHost, new FrameLayout.LayoutParams(dp(180), dp(252), 85));
                }
                // Runs on every call, whether or not the view was moved.
                updateVideoCallMini(state);
            }
        }
    }

    public void refreshBootInBackground(String s) {
        // Runs the refresh for key `s` on the `work` executor, not on the calling thread.
        api.work.execute(new KeyedAction(this, s, 2));
    }

    public void register() {
        page();
        LinearLayout b = scroll(root);
        b.addView(title("Create your account"));
        b.addView(button("Continue with Google", new ScreenAction(this, 24)));
        space(b, 12);
        // Input types: 1 is plain text, 33 is text with the email variant (1 | 32), and 129 is
        // text with the password variant (1 | 128).
        EditText name = field(b, "Full name", "", 1);
        EditText email = field(b, "Email address", "", 33);
        EditText password = field(b, "Password", "", 129);
        EditText phone = signupPhone(b);
        EditText birthday = signupBirthday(b);
        SignupCountryPicker country = signupCountry(b);
        AutoCompleteTextView city = signupCityPicker(b, country);
        Spinner gender = select(b, "Gender",
                new String[]{"Male", "Female", "Non-binary", "Transgender man", "Transgender woman", "Genderfluid",
                "Agender", "Other", "Prefer not to say"}, "");
        Spinner maritalStatus = select(b, "Marital status",
                new String[]{"Unmarried", "Married", "Divorced", "Widowed", "Separated", "Prefer not to say"}, "");
        CheckBox agreement = signupAgreement(b);
        // The fields are passed by reference, so submitSignup reads whatever they hold when the
        // button is tapped.
        TextView create = primary("Create account",
                () -> submitSignup(birthday, country, city, name, email, password, agreement, phone, gender,
                maritalStatus));
        // Disabled until the agreement box is checked; unchecking it disables the button again.
        create.setEnabled(false);
        agreement.setOnCheckedChangeListener((v, x) -> create.setEnabled(x));
        b.addView(create);
        b.addView(button("Back to login", new ScreenAction(this, 25)));
    }

    public void removeMessageMedia(long peer, long messageId) throws IOException {
        // A message may have a file or a voice note, so both names are removed. For peer 7 and
        // message 42, "7:file_42" and "7:voice_42" are revoked, and file_42 and voice_42 are
        // removed from the store.
        String[] prefixes = {"file_", "voice_"};
        for (int i = 0; i < 2; i++) {
            String name = prefixes[i] + messageId;
            // Revoked before removal, so a load that finishes in between is already blocked from
            // repainting.
            revokedMedia.add(peer + ":" + name);
            mediaStore.remove(peer, name);
        }
    }

    public void renderConversations(JSONObject object) throws JSONException {
        // Offline state and fingerprint are updated before the list is rebuilt.
        offlineMode = object.optBoolean("_offline");
        listFingerprint = listSignature(object);
        body.removeAllViews();
        LinearLayout c = scroll(body);
        // The cast assumes `scroll` returns a column placed directly inside a ScrollView.
        ScrollView parent = (ScrollView) c.getParent();
        parent.setVerticalScrollBarEnabled(true);
        parent.setScrollbarFadingEnabled(false);
        // Mode 1 is OVER_SCROLL_IF_CONTENT_SCROLLS.
        parent.setOverScrollMode(1);
        parent.setContentDescription("Scrollable chat list");
        JSONArray contacts = object.optJSONArray("contacts");
        // Offline payloads get a banner, and every contact is marked offline in the passed object
        // itself.
        if (object.optBoolean("_offline")) {
            c.addView(text("Offline \u00b7 Saved chats", 13, muted));
            for (int i = 0; contacts != null && i < contacts.length(); i++) {
                contacts.optJSONObject(i).put("is_online", false);
            }
        }
        EditText search = field(c, "Search matches", "", 1);
        LinearLayout list = column();
        c.addView(list);
        // One runnable draws the list from `contacts` filtered by `search`; it runs once now and
        // again on every text change.
        Runnable draw = new ActivityJob(this, list, contacts, search);
        draw.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                draw.run();
            }
        });
    }

    public void renderLikes(JSONObject o) {
        // Stored so that tab taps can re-render from the same data.
        likesPayload=o;
        listFingerprint=listSignature(o);
        body.removeAllViews();
        LinearLayout c=scroll(body);
        c.setPadding(dp(16),dp(4),dp(16),dp(16));
        TextView heading=title("Likes & matches");
        heading.setTextSize(21);
        c.addView(heading);
        c.addView(text("Manage requests, declined profiles and blocked accounts.",12,muted));
        String[] keys={"received","sent","matches","passed","rejected","blocked"};
        LinearLayout tabs=row();
        tabs.setGravity(Gravity.CENTER);
        tabs.setPadding(0,dp(6),0,dp(6));
        for(String key:keys){
            // Each label carries that tab's count; tapping stores the tab key and rebuilds the
            // whole screen from `likesPayload`.
            TextView tab=button(likesTabLabel(key)+" "+likesForTab(o,key).length(),()->{likesTab=key;renderLikes(likesPayload);});
            tab.setTextSize(10);
            tab.setMinHeight(dp(34));
            tab.setPadding(dp(2),dp(6),dp(2),dp(6));
            tab.setSingleLine(true);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(key.equals(likesTab)?Color.WHITE:ink);
            tab.setBackground(bg(key.equals(likesTab)?pink:0xfff5f1f6,12));
            // Zero width with weight 1 splits the row equally among the six tabs.
            LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(0,dp(34),1);
            param.setMargins(dp(2),0,dp(2),0);
            tabs.addView(tab,param);
        }
        c.addView(tabs,new LinearLayout.LayoutParams(-1,dp(46)));
        JSONArray list=likesForTab(o,likesTab);
        // An empty tab shows that tab's empty-state text and stops there.
        if(list.length()==0){
            space(c,48);
            TextView empty=text(likesEmptyCopy(likesTab),17,muted);
            empty.setGravity(Gravity.CENTER);
            c.addView(empty,new LinearLayout.LayoutParams(-1,-2));
            return;
        }
        for(int i=0;i<list.length();i++) {
            JSONObject member=list.optJSONObject(i);
            // Null entries in the list are skipped.
            if(member!=null) likeMember(c,member,likesTab);
        }
    }

    public void renderMessages(JSONArray array) {
        // With an adapter, the raw array goes straight to it; call entries are not merged and no
        // scroll positioning is done.
        if (chatList != null) {
            ChatMessageAdapter adapter = this.chatAdapter;
            if (adapter != null) {
                adapter.rows(array);
                return;
            }
        }
        JSONArray entries = withCallEntries(array);
        // Read before the views are cleared: `latest` is true on the first render or when the user
        // is already at the bottom.
        boolean latest = messages.getChildCount() == 0 || chatAtBottom();
        int scrollY = messageScroll.getScrollY();
        messages.removeAllViews();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject message = entries.optJSONObject(i);
            LinearLayout bubble = buildMessageBubble(message);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            // Gravity 5 (RIGHT) for the current user's messages and 3 (LEFT) for the peer's.
            params.gravity = message.optLong("sender_id") == me.optLong("id") ? 5 : 3;
            params.setMargins(0, dp(5), 0, dp(5));
            messages.addView(bubble, params);
        }
        if (entries.length() == 0) {
            messages.addView(text("You matched. Start with a hello!", 17, muted));
        }
        positionChatBeforeDraw(latest, scrollY);
    }

    public void renderPhoto(ImageView view, LinearLayout indicators, JSONArray photos) {
        indicators.removeAllViews();
        int length = photos.length();
        // With no photos, the image and the indicator bars are cleared.
        if (length == 0) {
            view.setImageDrawable(null);
            return;
        }
        // Wraps the index both ways: with 3 photos, -1 becomes (-1 + 3) % 3 = 2, and 4 becomes (1
        // + 3) % 3 = 1.
        photoIndex = (photoIndex % length + length) % length;
        for (int i = 0; i < length; i++) {
            View bar = new View(this);
            // The current photo's bar is solid white and the others are semi-transparent white.
            bar.setBackground(bg(i == photoIndex ? Color.WHITE : 0x77ffffff, 2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(3), 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            indicators.addView(bar, params);
        }
        image(view, photos.optJSONObject(photoIndex).optLong("id"));
    }

    public void renderProfile(JSONObject object) throws JSONException {
        offlineMode = object.optBoolean("_offline", false);
        body.removeAllViews();
        // Replaces the shared `me` and `extended` that other methods read for the user id and
        // profile fields.
        me = object.getJSONObject("user");
        extended = object.getJSONObject("profile");
        // The whole payload text is kept as the fingerprint.
        profileFingerprint = object.toString();
        LinearLayout c = scroll(body);
        LinearLayout header = row();
        avatar(header, me, 64);
        LinearLayout names = column();
        names.setPadding(dp(12), 0, 0, 0);
        names.addView(title(str(me, "full_name")));
        names.addView(text(str(me, "city"), 13, muted));
        header.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(header);
        space(c, 10);
        c.addView(button("Edit profile", new ScreenAction(this, 26)));
        space(c, 12);
        LinearLayout facts = row();
        String[] keys = {"relationship_goal", "languages", "hobbies"};
        // Only non-empty facts get a column, so the row holds zero to three equal-width entries.
        for (int i = 0; i < 3; i++) {
            String key = keys[i];
            if (!str(extended, key).isEmpty()) {
                TextView fact = text(str(extended, key), 11, muted);
                fact.setMaxLines(2);
                facts.addView(fact, new LinearLayout.LayoutParams(0, -2, 1));
            }
        }
        c.addView(facts);
        section(c, "My Photos", new ScreenAction(this, 28));
        HorizontalScrollView strip = new HorizontalScrollView(this);
        LinearLayout gallery = row();
        // Each thumbnail is loaded by its photo id; the add tile is always added last.
        JSONArray photos = object.getJSONObject("gallery").getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            ImageView photo = new ImageView(this);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(94), dp(130));
            params.setMargins(0, 0, dp(7), 0);
            gallery.addView(photo, params);
            image(photo, photos.getJSONObject(i).getLong("id"));
        }
        gallery.addView(button("\uff0b\nAdd photo", new ScreenAction(this, 29)),
                new LinearLayout.LayoutParams(dp(94), dp(130)));
        strip.addView(gallery);
        c.addView(strip);
        section(c, "My Prompts", new ProfileAction(this, 0));
        JSONArray prompts = object.getJSONObject("prompts").getJSONArray("prompts");
        LinearLayout promptRow = row();
        // Always show at least two prompt cards; missing ones invite the user to pick a prompt.
        for (int i = 0; i < Math.max(2, prompts.length()); i++) {
            // optJSONObject gives null past the end, which produces a placeholder card; one prompt
            // gives one filled card and one placeholder, and three prompts give three filled
            // cards.
            JSONObject prompt = prompts.optJSONObject(i);
            TextView card = button(prompt == null ? "\uff0b\nSelect a prompt\nShow your personality"
                    : str(prompt, "question") + "\n" + str(prompt, "answer"), new ProfileAction(this, 1));
            card.setTextSize(13);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(130), 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            promptRow.addView(card, params);
        }
        c.addView(promptRow);
        section(c, "My Interests", new ProfileAction(this, 2));
        LinearLayout interests = row();
        String[][] cards = {{"hobbies", "Everyday interests"}, {"personality", "More about me"}};
        for (int i = 0; i < 2; i++) {
            String[] entry = cards[i];
            // Shows the stored value, or a placeholder with the label when the field is empty.
            TextView card = button(str(extended, entry[0]).isEmpty() ? "\uff0b\n" + entry[1] : str(extended, entry[0]),
                    new ProfileAction(this, 3));
            card.setTextSize(13);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(100), 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            interests.addView(card, params);
        }
        c.addView(interests);
        space(c, 12);
        item(c, "Settings", "", new ProfileAction(this, 4));
        item(c, "Safety & blocked accounts", "", new ProfileAction(this, 5));
        item(c, "Photo verification", "", new ProfileAction(this, 6));
        item(c, "Call history", "", new ScreenAction(this, 27));
        // The status reflects whether this profile came from an online load.
        status(!offlineMode);
    }

    // Ask once, on first launch, for every media permission not yet granted.
    public void requestFirstLaunchMediaPermissions() {
        if (!getSharedPreferences("native", 0).getBoolean("media_permissions_asked", false)) {
            // The flag is saved before asking, so a dismissed dialog is never shown again.
            getSharedPreferences("native", 0).edit().putBoolean("media_permissions_asked", true).apply();
            ArrayList<String> list = new ArrayList<>();
            // A nonzero result means the permission is not PERMISSION_GRANTED (0).
            if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                list.add("android.permission.RECORD_AUDIO");
            }
            if (checkSelfPermission("android.permission.CAMERA") != 0) {
                list.add("android.permission.CAMERA");
            }
            int sdk = Build.VERSION.SDK_INT;
            // BLUETOOTH_CONNECT is requested only from API 31 and POST_NOTIFICATIONS only from API
            // 33, because earlier versions do not have these runtime permissions.
            if (sdk >= 31 && checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0) {
                list.add("android.permission.BLUETOOTH_CONNECT");
            }
            if (sdk >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                list.add("android.permission.POST_NOTIFICATIONS");
            }
            if (!list.isEmpty()) {
                // Request code 76; nothing is requested when everything is already granted.
                requestPermissions(list.toArray(new String[0]), 76);
            }
        }
    }

    public void restoreAuth() {
        async(new ActivityCallback(this, 24), new ActivityCallback(this, 25));
    }

    // Move the remote and local video views back from the mini window into the full call view.
    public void restoreVideoCallMini(NativeCalls.State state) {
        if (state != null) {
            FrameLayout miniHost = state.miniHost;
            if (miniHost != null) {
                // Both views are detached first, because a view cannot join a new parent while it
                // still has one.
                detachCallView(state.remote);
                detachCallView(state.local);
                if (state.videoHost != null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                    // Index 0 and match-parent size put the remote video full-size beneath the
                    // other children.
                    state.videoHost.addView(state.remote, 0, params);
                    state.remote.setClickable(true);
                    state.remote.setOnClickListener(new CallViewClick(this, state, 1));
                    // 98 x 138 dp; gravity 53 is Gravity.TOP (48) | Gravity.RIGHT (5), offset 100
                    // dp down and 18 dp in from the right.
                    FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(dp(98), dp(138), 53);
                    previewParams.setMargins(0, dp(100), dp(18), 0);
                    ViewGroup videoHost = state.videoHost;
                    // After the remote view is added the count is at least 1, so the preview goes
                    // at index 1, just above the remote video.
                    videoHost.addView(state.local, Math.min(1, videoHost.getChildCount()), previewParams);
                    state.local.setClickable(true);
                    NativeCalls nativeCalls = this.calls;
                    if (nativeCalls != null) {
                        nativeCalls.enableMovablePreview(state, state.videoHost);
                    }
                }
                // Clearing `miniHost` makes a repeat call a no-op.
                detachCallView(miniHost);
                state.miniHost = null;
                state.miniLabel = null;
            }
        }
    }

    public boolean resumeDeletedAccountPurge() {
        SharedPreferences prefs = getSharedPreferences("native", 0);
        if (!prefs.getBoolean("deleted_account_purge_pending", false)) {
            return false;
        }
        // Uses the owner saved by purgeDeletedAccountLocally, or 0 if none was stored.
        long owner = prefs.getLong("deleted_account_purge_owner", 0L);
        clearDeletedAccountRuntime();
        showDeletedAccountPurge();
        finishDeletedAccountPurge(owner, prefs, false);
        return true;
    }

    public LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public void safety(long id, String name) {
        // The chosen index, together with the member id and name, goes to SafetyChoice.
        new NativeAlertDialogBuilder(this).setTitleUserContent(name)
                .setItems(new String[]{"Report", "Block", "Unmatch"}, new SafetyChoice(this, id, name)).show();
    }

    public void saveDraft() {
        // Saves only when a conversation is open, the composer exists, the user id is known and
        // `api` is set.
        if (peerId != 0L && composer != null && me.optLong("id") != 0L && api != null) {
            String owner = String.valueOf(me.optLong("id"));
            String text = composer.getText().toString();
            // Drafts are keyed per peer (for example "draft_7") and stored under the user id as
            // owner, on the `work` executor.
            String key = "draft_" + peerId;
            api.work.execute(new ActivityJob(this, owner, key, text, 11));
        }
    }
}
