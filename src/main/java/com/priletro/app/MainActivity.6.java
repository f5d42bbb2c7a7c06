/*
 * Connects the app's screens to a JSON HTTP API: photo management, profile preview, prompt
 * editing, Google sign-in polling, background boot refresh, registration, the conversation list,
 * restoring a saved login and moderation actions. Most actions follow one pattern: a request
 * helper runs inside async, and its JSONObject result goes to an on… handler that drops cached
 * pages or images and then navigates. Shared state is compared by identity to drop stale results.
 * api.token guards boot data, googleFlow guards poll results and googleSignupResult guards photo
 * callbacks. The images map keeps at most 36 bitmaps.
 */
package com.priletro.app;

import base.BaseActivity;
import labels.LabelFormat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Keeps the country text field together with its name-to-code map, so the registration helpers
     * get both in one argument.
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
     * Colour for primary text.
     */
    final int ink = Color.rgb(30, 33, 40);
    /**
     * Colour for secondary text, such as empty-state messages and the Discover visibility line.
     */
    final int muted = Color.rgb(119, 123, 133);
    /**
     * Cleared once fresh boot data from the server has been applied.
     */
    boolean offlineMode = false;
    /**
     * Replaced from the boot payload in applyBackgroundBoot. Before that they are empty objects,
     * so reads give defaults rather than nulls.
     */
    JSONObject me = new JSONObject(), extended = new JSONObject(), privacy = new JSONObject();
    JSONArray deck = new JSONArray();
    NativeApi api; String origin; NativeCalls calls; NativePages pages; EncryptedChatStore store; NativeImages photoLoader;
    /**
     * Name of the current screen. applyBackgroundBoot uses it to choose which page to reload.
     */
    String screen = "login";
    /**
     * Insertion-ordered map, so eviction drops the bitmap that was added first, not the least
     * recently read one. The synchronized wrapper locks each single call only.
     */
    final Map<String, Bitmap> images = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // A put that makes the size 37 removes the eldest entry, so no more than 36 bitmaps
            // are kept.
            return size() > 36;
        }
    });

    /**
     * Data URL of the chosen signup photo. An empty string means no photo has been prepared.
     */
    String googleSignupPhotoData = "";
    boolean googleSignupPhotoPreparing = false;

    /**
     * Identity of the Google flow in progress. handleGooglePoll compares results against it with
     * ==. googleRetryAt is set to now plus 5000 ms after a retryable poll error.
     */
    JSONObject googleFlow = null;
    long googleExpires = 0, googleRetryAt = 0;
    boolean googlePolling = false;
    /**
     * Reset to empty, together with deck, when a member is blocked.
     */
    String listFingerprint = "";
    TextView googleButton;

    ImageView googleSignupPhotoPreview;
    TextView googleSignupPhotoButton;

    /**
     * Signup result the photo callbacks belong to. A photo prepared for an older result is
     * discarded.
     */
    JSONObject googleSignupResult;

    /**
     * Drops every cached bitmap and page before rendering photos again. A deleted photo or a
     * changed main photo therefore cannot show a stale image. The response value is not read.
     */
    private void reloadPhotos(JSONObject value) {
        images.clear();
        invalidatePages();
        if (photoLoader != null) photoLoader.clear();
        photos();
    }

    private void confirmDeletePhoto(long id, DialogInterface d, int w) {
        async(() -> {
            // After the DELETE returns, the response is passed on to reloadPhotos.
            JSONObject response = api.request("/profile/photo/" + id, "DELETE", null);
            return response;
        }, this::reloadPhotos);
    }

    private void deletePhoto(long id) {
        // Deletion happens only through the positive button. Cancel has no listener, so it just
        // closes the dialog.
        new NativeAlertDialogBuilder(this).setTitle("Delete this photo?").setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) -> confirmDeletePhoto(id, d, w))
                .show();
    }

    /**
     * For each entry in "photos", adds a full-width, 300dp-high cropped image, a "Set as main
     * photo" row labelled "Main" on the primary one, and a delete row. A missing id makes getLong
     * throw JSONException.
     */
    private void renderPhotos(LinearLayout b, JSONObject d) throws JSONException {
        JSONArray ps = d.getJSONArray("photos");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            long id = p.getLong("id");
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            b.addView(iv, new LinearLayout.LayoutParams(-1, dp(300)));
            image(iv, id);
            // POSTs to the photo's primary endpoint and then reloads the list, so the "Main" label
            // moves to this photo.
            item(b, "Set as main photo", p.optBoolean("is_primary") ? "Main" : "", () -> async(
                    () -> api.request("/photos/" + id + "/primary", "POST", obj()), this::reloadPhotos));
            item(b, "Delete photo", "", () -> deletePhoto(id));
        }
    }

    /**
     * Never throws. Any failure becomes a result holding poll_error and a retryable flag. Errors
     * that are not NativeApi.Failure, status 500 or above, and 429 are retryable. For example, 503
     * gives retryable true and 404 gives false.
     */
    private JSONObject requestGooglePoll(JSONObject flow) {
        try {
            return api.request("/auth/google/poll", "POST",
                obj("flow_id", flow.opt("flow_id"), "proof", flow.getString("proof")));
        } catch (Exception e) {
            boolean retry = !(e instanceof NativeApi.Failure) || ((NativeApi.Failure)e).status >= 500 || ((NativeApi.Failure)e).status == 429;
            return obj("poll_error", e.getMessage(), "retryable", retry);
        }
    }

    /**
     * Empties the stored Google flow. Failures are ignored because this is only cleanup.
     */
    private void clearGoogleStore() {
        try { store.execute(obj("user", "0", "key", "google", "action", "set", "value", "")); } catch (Exception ignored) {}
    }

    /**
     * googlePolling is cleared for every result. The rest runs only while googleFlow is still the
     * same flow object, so replies for an abandoned or replaced flow change nothing.
     */
    private void handleGooglePoll(JSONObject flow, JSONObject result) throws JSONException {
        googlePolling = false;
        if (googleFlow == flow) {
            if (result.has("poll_error")) {
                // A retryable error keeps the flow and sets the next attempt 5 seconds ahead. Any
                // other error drops the flow and asks the user to start again.
                if (result.optBoolean("retryable")) { googleRetryAt = System.currentTimeMillis() + 5000; loginFeedback("Connection interrupted. Retrying Google sign-in…", false); }
                else { googleFlow = null; loginFeedback("This Google sign-in attempt is no longer available. Tap Continue with Google to try again.", true); }
                return;
            }
            // Any non-pending result ends the flow and clears the stored copy on api.work. It then
            // either shows an error, moves on to profile signup, or takes the access token and
            // boots. A result with none of these keys just ends the flow silently.
            if (!result.optBoolean("pending")) {
                googleFlow = null; api.work.execute(this::clearGoogleStore);
                if (result.has("error")) {
                    loginFeedback(result.optString("error"), true);
                    if (googleButton != null) googleButton.setEnabled(true);
                }
                else if (result.optBoolean("needs_profile")) googleSignup(result);
                else if (result.has("access_token")) { loginFeedback("Signed in. Opening Lumeo…", false); api.token = result.getString("access_token"); boot(); }
            }
        }
    }

    private void openSettings() {
        settings();
    }

    private JSONObject fetchProfilePreview() throws IOException, JSONException {
        return api.get("/me/profile-preview");
    }

    /**
     * Shows the name, then age, gender, city and bio, skipping empty ones. The isNull check is
     * needed because org.json's optString turns a JSON null into the text "null".
     */
    private void renderProfilePreview(LinearLayout layout, JSONObject d) throws JSONException {
        JSONObject p = d.getJSONObject("profile");
        layout.addView(title(str(p, "full_name")));
        String[] keys = {"age", "gender", "city", "bio"};
        for (String k : keys) {
            String v = p.isNull(k) ? "" : p.optString(k); if (!v.isEmpty()) layout.addView(text(v, 16, ink));
        }
        layout.addView(text(p.optBoolean("discoverable") ? "Visible in Discover" : "Hidden in Discover", 14, muted));
        // "photos" here is an array of ids. Each one gets a full-width image whose height follows
        // its aspect ratio.
        JSONArray photos = d.getJSONArray("photos");
        if (photos.length() == 0) layout.addView(text("No public photos", 14, muted));
        for (int i = 0; i < photos.length(); i++) {
            ImageView iv = new ImageView(this);
            iv.setAdjustViewBounds(true);
            iv.setContentDescription("Public profile photo");
            layout.addView(iv, new LinearLayout.LayoutParams(-1, -2));
            image(iv, photos.getLong(i));
        }
    }

    private JSONObject loadProfileData() throws IOException, JSONException {
        return profileData();
    }

    private void showProfile(JSONObject d) throws JSONException {
        renderProfile(d);
    }

    private void openProfileFromPrompts() {
        navigate("profile");
    }

    private JSONObject fetchPrompts() throws IOException, JSONException {
        return api.get("/experience/prompts");
    }

    private JSONObject savePrompts(JSONArray prompts) throws IOException, JSONException {
        return api.request("/experience/prompts", "PUT", obj("prompts", prompts));
    }

    /**
     * Forgets the cached profile page so that opening the profile shows the saved prompts.
     */
    private void onPromptsSaved(JSONObject value) {
        pages.forget("page_profile");
        toast("Prompts saved");
        navigate("profile");
    }

    /**
     * Blank answers are skipped, even when a prompt is selected. A non-blank answer needs a real
     * prompt (position 0 is the placeholder), a question not used in an earlier slot, and at most
     * 240 characters. Any failure cancels the whole save. For example, if slots 1 and 3 both pick
     * the same question with answers, the second add returns false and nothing is sent. If every
     * answer is blank, an empty array is saved.
     */
    private void submitPrompts(Spinner[] spinners, EditText[] answers) {
        JSONArray prompts = new JSONArray(); java.util.HashSet<String> chosen = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) {
            String question = selectedValue(spinners[i]); String answer = answers[i].getText().toString().trim();
            if (answer.isEmpty()) continue;
            if (spinners[i].getSelectedItemPosition() == 0 || !chosen.add(question) || answer.length() > 240) {
                toast("Choose different prompts; answers can have up to 240 characters."); return;
            }
            prompts.put(obj("question", question, "answer", answer));
        }
        async(() -> savePrompts(prompts), value -> onPromptsSaved(value));
    }

    private void renderPrompts(LinearLayout layout, JSONObject data) throws JSONException {
        JSONArray questions = data.getJSONArray("choices"), saved = data.getJSONArray("prompts");
        // Slot 0 holds the placeholder, so server question i sits at spinner position i + 1.
        String[] choices = new String[questions.length() + 1]; choices[0] = "Select a prompt";
        for (int i = 0; i < questions.length(); i++) choices[i + 1] = questions.getString(i);
        Spinner[] spinners = new Spinner[3]; EditText[] answers = new EditText[3];
        for (int i = 0; i < 3; i++) {
            // optJSONObject returns null for slots past the number of saved prompts.
            JSONObject prompt = saved.optJSONObject(i);
            spinners[i] = select(layout, "Prompt " + (i + 1), choices, str(prompt, "question"));
            answers[i] = field(layout, LabelFormat.format(i + 1, "Answer "), str(prompt, "answer"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        layout.addView(primary("Save prompts", () -> submitPrompts(spinners, answers)));
    }

    private void applyGoogleSignupPhoto(JSONObject result, Bitmap bitmap, String photoData) {
        // Applies the photo only if the same signup is still showing and the activity is alive.
        if (result == googleSignupResult && !isFinishing()) {
            googleSignupPhotoPreparing = false;
            googleSignupPhotoData = photoData;
            if (googleSignupPhotoPreview != null && bitmap != null) googleSignupPhotoPreview.setImageBitmap(bitmap);
            if (googleSignupPhotoButton != null) {
                googleSignupPhotoButton.setEnabled(true);
                googleSignupPhotoButton.setText("Change photo");
            }
        } else if (bitmap != null) {
            // The signup this photo was prepared for is gone; free the decoded preview.
            bitmap.recycle();
        }
    }

    private void onGoogleSignupPhotoFailed(JSONObject result, Exception e) {
        // Uses the same identity check as applyGoogleSignupPhoto. The button text shows whether an
        // earlier prepared photo is still kept.
        if (result == googleSignupResult && !isFinishing()) {
            googleSignupPhotoPreparing = false;
            if (googleSignupPhotoButton != null) {
                googleSignupPhotoButton.setEnabled(true);
                googleSignupPhotoButton.setText(googleSignupPhotoData.isEmpty() ? "Choose a photo" : "Change photo");
            }
            toast(e.getMessage() == null ? "Could not read that photo." : e.getMessage());
        }
    }

    /**
     * Reports back through runOnUiThread, so it can run off the UI thread. The first pass reads
     * only the image bounds, and the second pass decodes a downsampled bitmap. For example,
     * 4000×3000 goes through inSampleSize 0 (4000), then 2 (2000), then 4 (1000 ≤ 1600).
     * Math.max(1, …) avoids dividing by the initial 0.
     */
    private void prepareGoogleSignupPhoto(Uri uri, JSONObject result) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            // Downsample by powers of two until the longest side is at most 1600 px.
            while (Math.max(options.outWidth, options.outHeight) / Math.max(1, options.inSampleSize) > 1600) {
                options.inSampleSize = options.inSampleSize == 0 ? 2 : options.inSampleSize * 2;
            }
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // A null bitmap means the stream could not be decoded as an image.
            if (bitmap == null) throw new IOException("Choose a valid image.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 85. The 2,000,000-byte limit below applies to these
            // compressed bytes, not to the original file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            bitmap.recycle();
            byte[] jpeg = out.toByteArray();
            if (jpeg.length > 2000000) throw new IOException("Choose a smaller photo (up to 2 MB).");
            String data = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP);
            // The preview is decoded from the compressed bytes because the working bitmap has
            // already been recycled.
            Bitmap preview = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            runOnUiThread(() -> applyGoogleSignupPhoto(result, preview, data));
        } catch (Exception e) {
            runOnUiThread(() -> onGoogleSignupPhotoFailed(result, e));
        }
    }

    /**
     * Ignored if the activity is finishing or the session token changed after the request began. A
     * restricted payload goes to finishBoot. Otherwise it stores the session, notification
     * preferences and push setup, then reloads only the messages, profile or likes screen,
     * forgetting its cache first.
     */
    private void applyBackgroundBoot(String token, JSONObject data) {
        if (isFinishing() || !token.equals(api.token)) return;
        try {
            if (data.has("restricted")) { finishBoot(data); return; }
            me = data.getJSONObject("me");
            extended = data.getJSONObject("extended");
            privacy = data.getJSONObject("privacy");
            offlineMode = false;
            SecureSessionToken.put(this, token);
            getSharedPreferences("priletro_notifications", MODE_PRIVATE).edit().putString("origin", origin)
                    .putString("uid", String.valueOf(me.optLong("id"))).putBoolean("foreground", true).apply();
            NotificationJob.schedule(this);
            PushService.connect(this);
            if (screen.equals("messages")) { pages.forget("conversations"); loadConversations(); }
            else if (screen.equals("profile")) { pages.forget("page_profile"); profile(); }
            else if (screen.equals("likes")) { pages.forget("likes"); loadLikes(); }
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Reports the failure only if the same session is still active.
     */
    private void onBackgroundBootFailed(String token, Exception e) {
        if (!isFinishing() && token.equals(api.token)) error(e);
    }

    /**
     * Fetches the boot data and caches it for offline start, except restricted payloads. The token
     * is checked again inside the lock, so a logout during the fetch cannot save another session's
     * data. Failures other than 401 are silently ignored, and the current state stays as it is.
     */
    private void refreshBoot(String token) {
        try {
            JSONObject data = fetchBoot();
            if (token.equals(api.token)) {
                // Cache the boot data for offline start, unless the session changed meanwhile.
                synchronized (store) {
                    if (token.equals(api.token) && !data.has("restricted")) {
                        store.execute(obj("user", "0", "key", "offline_boot", "action", "set", "value",
                                obj("session", tokenTag(token), "data", data).toString()));
                    }
                }
                runOnUiThread(() -> applyBackgroundBoot(token, data));
            }
        } catch (Exception e) {
            if (e instanceof NativeApi.Failure && ((NativeApi.Failure) e).status == 401) {
                runOnUiThread(() -> onBackgroundBootFailed(token, e));
            }
        }
    }

    private void signUpWithGoogle() {
        googleSignIn();
    }

    private JSONObject registerRequest(EditText fullName, EditText email, EditText password, CheckBox terms,
            EditText phone, EditText birthDate, SignupCountryPicker picker, AutoCompleteTextView city,
            Spinner gender, Spinner maritalStatus) throws IOException, JSONException {
        // Email and city are trimmed, but the name and password are sent exactly as typed.
        return api.request("/register", "POST",
                obj("full_name", fullName.getText().toString(), "email", email.getText().toString().trim(),
                        "password", password.getText().toString(), "terms_accepted", terms.isChecked(),
                        "terms_version", "2026-10-26", "privacy_version", "2026-10-26",
                        "phone_number", signupPhoneValue(phone), "date_of_birth", birthDate.getText().toString(),
                        "country_code", signupCountryCode(picker), "city", city.getText().toString().trim(),
                        "gender", selectedValue(gender), "marital_status", selectedValue(maritalStatus)));
    }

    private void onRegistered(JSONObject value) {
        showLogin();
        toast("Check your email for the verification link, then log in.");
    }

    private void submitRegistration(EditText birthDate, SignupCountryPicker picker, AutoCompleteTextView city,
            EditText fullName, EditText email, EditText password, CheckBox terms, EditText phone, Spinner gender,
            Spinner maritalStatus) {
        // Local checks run first, and no request is sent if they fail.
        if (!validSignupDetails(birthDate, picker, city)) return;
        async(() -> registerRequest(fullName, email, password, terms, phone, birthDate, picker, city, gender,
                maritalStatus), this::onRegistered);
    }

    private static void syncEnabled(TextView view, CompoundButton button, boolean checked) {
        view.setEnabled(checked);
    }

    private void backToLogin() {
        showLogin();
    }

    private void openConversation(JSONObject conversation, View view) {
        openChat(conversation.optLong("id"), str(conversation, "full_name"));
    }

    /**
     * Rebuilds the whole list on each call. The first pass puts matches with no last_message into
     * the horizontal strip. The second pass lists every match whose name contains the query,
     * ignoring case. An empty query matches everyone, because contains("") is true. Null matches
     * leave both sections empty.
     */
    private void renderConversationList(LinearLayout layout, JSONArray matches, EditText search) {
        layout.removeAllViews();
        layout.addView(text("New Matches", 14, ink));
        ViewGroup strip = row();
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(strip);
        layout.addView(scroller);
        int fresh = 0;
        for (int i = 0; matches != null && i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            // Matches without any message yet go to the horizontal strip.
            if (str(match, "last_message").isEmpty()) {
                fresh++;
                LinearLayout card = column();
                avatar(card, match, 64);
                // Shows only the first word of the name. "Ana Maria" becomes "Ana", and an empty
                // name gives "".
                card.addView(text(str(match, "full_name").split(" ")[0], 12, ink));
                card.setPadding(dp(5), dp(10), dp(12), dp(14));
                card.setContentDescription("Open chat with " + str(match, "full_name"));
                card.setOnClickListener(v -> openConversation(match, v));
                strip.addView(card);
            }
        }
        if (fresh == 0) layout.addView(text("Your new matches will appear here.", 13, muted));
        layout.addView(title("Messages"));
        // Locale.ROOT keeps lowercasing the same whatever the device language is.
        String query = search.getText().toString().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (int i = 0; matches != null && i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            if (str(match, "full_name").toLowerCase(Locale.ROOT).contains(query)) {
                person(layout, match, true);
                shown++;
            }
        }
        // The empty-state text depends on whether a search is active.
        if (shown == 0) {
            layout.addView(text(query.isEmpty() ? "When you both like each other, your chat starts here."
                    : "No matches found.", 15, muted));
        }
    }

    private void openLikesTab(String tab) {
        showLikesTab(tab);
    }

    private void editProfileRow() {
        editProfile();
    }

    private void photosRow() {
        photos();
    }

    private void pickPhotoRow() {
        pickPhoto();
    }

    private void promptsRow() {
        prompts();
    }

    private void answerPromptsRow() {
        prompts();
    }

    private void editAboutRow() {
        editProfile();
    }

    private void editDetailsRow() {
        editProfile();
    }

    private void settingsRow() {
        settings();
    }

    private void blockedRow() {
        blocked();
    }

    private void verificationRow() {
        verification();
    }

    private void callHistoryRow() {
        callHistory();
    }

    /**
     * Reads the saved session and Google flow for user "0". A missing value becomes "".
     */
    private JSONObject readStoredAuth() throws Exception {
        return obj("session", store.execute(obj("user", "0", "key", "session", "action", "get"))
                                    .optString("value", ""),
                    "google", store.execute(obj("user", "0", "key", "google", "action", "get"))
                                    .optString("value", ""));
    }

    /**
     * A saved session with an accepted origin and a non-empty token boots straight away and skips
     * the Google resume. Every other case clears notification jobs and shows login.
     */
    private void applyStoredAuth(JSONObject stored) {
        String sessionJson = stored.optString("session", "");
        // The text "null" is treated the same as empty.
        if (!sessionJson.isEmpty() && !sessionJson.equals("null")) try {
            JSONObject session = new JSONObject(sessionJson);
            String sessionOrigin = session.optString("origin");
            // Sessions saved under the app's other hosts are accepted on the main host.
            boolean pairedTunnel = origin.equals("https://app.example") && Arrays.asList("https://app.example", "https://app.example", "https://tunnel.example").contains(sessionOrigin);
            if ((origin.equals(sessionOrigin) || pairedTunnel) && !session.optString("token").isEmpty()) {
                api.token = session.getString("token"); boot(); return;
            }
            NotificationJob.clear(this);
        } catch (Exception ignored) { NotificationJob.clear(this); }
        showLogin();
        String googleJson = stored.optString("google", "");
        if (!googleJson.isEmpty() && !googleJson.equals("null")) try {
            JSONObject flow = new JSONObject(googleJson);
            // The flow is resumed only for the same origin and before "expires", which is compared
            // against epoch milliseconds.
            if (origin.equals(flow.optString("origin")) && flow.optLong("expires") > System.currentTimeMillis()) {
                googleFlow = flow.getJSONObject("flow"); googleExpires = flow.getLong("expires");
                loginFeedback("Continuing Google sign-in…", false); pollGoogle();
            }
        } catch (Exception ignored) {}
    }

    private void toggleMiniControls(NativeCalls.State state, View view) {
        if (calls != null) calls.toggleVideoControls(state);
    }

    private JSONObject rejectRequest(long id) throws IOException, JSONException {
        return api.request("/community/requests/" + id + "/reject", "POST", obj());
    }

    /**
     * Drops cached pages so the removed match disappears from messages.
     */
    private void onRequestRejected(JSONObject value) {
        invalidatePages();
        toast("Match removed");
        navigate("messages");
    }

    private void confirmRemoveMatch(long id, DialogInterface d, int w) {
        async(() -> rejectRequest(id), value -> onRequestRejected(value));
    }

    private JSONObject blockUser(long id) throws IOException, JSONException {
        return api.request("/users/" + id + "/block", "POST", obj());
    }

    /**
     * Resets the call state, the image caches, pages, the deck and listFingerprint, so nothing
     * from the blocked member stays on screen.
     */
    private void onMemberBlocked(JSONObject value) {
        toast("Member blocked");
        if (calls != null) calls.reset();
        images.clear();
        invalidatePages();
        if (photoLoader != null) photoLoader.clear();
        deck = new JSONArray();
        listFingerprint = "";
        navigate("messages");
    }

    private void confirmBlock(long id, DialogInterface d, int w) {
        async(() -> blockUser(id), value -> onMemberBlocked(value));
    }

    private JSONObject reportUser(long id, EditText reason, EditText details) throws IOException, JSONException {
        return api.request("/users/" + id + "/report", "POST", obj("reason", reason.getText().toString(), "details", details.getText().toString()));
    }

    /**
     * The dialog closes only here, after the report request returns.
     */
    private void onReportSubmitted(AlertDialog d, JSONObject value) {
        d.dismiss();
        toast("Report submitted");
    }

    private void submitReport(long id, EditText reason, EditText details, AlertDialog d, View v) {
        async(() -> reportUser(id, reason, details), value -> onReportSubmitted(d, value));
    }

    // Replaces the positive button's default handler so the dialog stays open until the report is sent.
    private void bindReportButton(AlertDialog d, long id, EditText reason, EditText details, DialogInterface shown) {
        // getButton returns null until the dialog has been shown, so this must run after it is
        // displayed.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submitReport(id, reason, details, d, v));
    }
}
