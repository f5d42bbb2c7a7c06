/*
 * Builds the app's native screens in code: discovery cards, profile editing, match filters with
 * privacy toggles, and the minimized call view. Data is loaded through api, and edits are sent
 * back with PATCH, PUT and POST requests. Network work goes through async: its first lambda makes
 * the blocking request, and its second receives the result on completion, usually to clear or
 * forget cached pages and navigate to a tab. The methods share me and extended (the signed-in user
 * and their extended profile), tab (restored after leaving filters) and the active,
 * localDeletionPurge and googleStarting flags. After account deletion, store and mediaStore are
 * wiped, and the handler retries the wipe until it succeeds.
 */
package com.priletro.app;

import core.BaseActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Gray used for secondary hint and empty-state text.
     */
    final int muted = Color.rgb(119, 123, 133);
    /**
     * me and extended start as empty objects, so opt lookups on them return defaults until they
     * are filled; tab starts at "discover" and is where leaveFilters and filtersSaved return.
     */
    NativeApi api; EncryptedChatStore store; EncryptedMediaStore mediaStore; NativePages pages; String origin; JSONObject me = new JSONObject(), extended = new JSONObject(); String tab = "discover";
    /**
     * handler is created with the activity and schedules the delayed purge retries; googleStarting
     * is reset in startGoogleSignIn whether the request succeeds or throws.
     */
    FrameLayout callOverlayHost; NativeCalls calls; Handler handler = new Handler(); boolean active = false; boolean localDeletionPurge = false; boolean googleStarting = false;

    /**
     * Adds a verified badge, then one pill joining the relationship goal with at most two shared
     * interests using " · ". For example, goal "Long-term" with interests Hiking, Jazz, Chess
     * gives "Long-term · Hiking · Jazz". With an empty goal the separator is skipped before the
     * first interest, and when there is nothing to show no pill is added.
     */
    private void drawCardBadges(LinearLayout card, JSONObject profile) {
        if (profile.optBoolean("photo_verified")) { TextView v = text("✓ Photo verified", 12, 0xff64f0be); v.setTypeface(null, Typeface.BOLD); card.addView(v); }
        String headline = profile.optString("relationship_goal", ""); JSONArray interests = profile.optJSONArray("shared_interests"); StringBuilder notes = new StringBuilder(headline);
        // The null check sits in the loop condition, so a missing shared_interests array simply
        // yields no iterations.
        for (int i = 0; interests != null && i < Math.min(2, interests.length()); i++) { if (notes.length() > 0) notes.append(" · "); notes.append(interests.optString(i)); }
        if (notes.length() > 0) { TextView v = text(notes.toString(), 12, Color.WHITE); v.setPadding(dp(10), dp(7), dp(10), dp(7)); v.setBackground(bg(0x55362845, 12)); v.setMaxLines(2); card.addView(v); }
    }
    private JSONObject rewindRequest() throws IOException, JSONException { return api.request("/mobile/rewind", "POST", obj()); }
    /**
     * Clears every cached page before returning to discover and ignores the response body.
     */
    private void rewindDone(JSONObject result) { pages.clear(); navigate("discover"); }
    
    // Card action 0 rewinds the last swipe; 1 passes, 2 super-likes, anything else likes.
    private void cardAction(int dir, JSONObject p) {
        // Returns right after starting the rewind, so a rewind never also records a swipe.
        if (dir == 0) { async(() -> { return rewindRequest(); }, (JSONObject r) -> rewindDone(r)); return; }
        swipe(p, dir == 1 ? "pass" : dir == 2 ? "superlike" : "like");
    }
    
    private void drawCardFilters() { filters(); }
    private void drawCardBack() { navigate("discover"); }
    private JSONObject loadGallery(JSONObject profile) throws IOException, JSONException { return api.get("/gallery/" + profile.optLong("id")); }
    /**
     * photos is a one-element array used as a mutable holder shared with the caller; a response
     * without "photos" stores an empty array, so renderPhoto never receives null.
     */
    private void showGallery(JSONArray[] photos, ImageView photo, LinearLayout dots, JSONObject result) {
        if ((photos[0] = result.optJSONArray("photos")) == null) photos[0] = new JSONArray();
        renderPhoto(photo, dots, photos[0]);
    }
    
    private void backToProfile() { navigate("profile"); }
    private JSONObject loadProfileCatalog() throws IOException, JSONException { return api.get("/match-preferences/catalog"); }
    
    // Runs the box's optional tag action, then writes the checked labels back into the hidden field.
    private static void syncCheckedLabels(CheckBox box, List list, EditText field, CompoundButton button, boolean checked) {
        if (box.getTag() instanceof Runnable) ((Runnable) box.getTag()).run();
        StringBuilder labels = new StringBuilder();
        for (CheckBox other : (List<CheckBox>) list) { if (other.isChecked()) { if (labels.length() > 0) labels.append(", "); labels.append(other.getTag()); } }
        field.setText(labels.toString());
    }
    
    // Replaces the free-text hobbies/languages fields with multi-select pickers.
    private void buildInterestPickers(Map<String, EditText> fields, LinearLayout s, JSONObject catalog) {
        // The "hobbies" key is shown as "Interests" and filled from the catalog's "interests"
        // array; "languages" uses "languages" for both.
        String[] keys = {"hobbies", "languages"};
        for (int i = 0; i < 2; i++) {
            String k = keys[i]; EditText field = fields.get(k);
            if (field == null) continue;
            // Hides the view just before the field (its label) and the field itself; the field
            // stays in the layout so saveProfile still reads its text.
            int index = s.indexOfChild(field); if (index > 0) s.getChildAt(index - 1).setVisibility(View.GONE); field.setVisibility(View.GONE);
            // Seeds the picker from the field's current comma text, trimmed and without blanks, so
            // " a, ,b" becomes ["a","b"].
            JSONArray chosen = new JSONArray(); for (String part : field.getText().toString().split(",")) if (!part.trim().isEmpty()) chosen.put(part.trim());
            // The picker is inserted at the field's old index, pushing the hidden field down one
            // place.
            LinearLayout holder = column(); s.addView(holder, index);
            List<CheckBox> list = CompactMultiSelect.add(this, holder, k.equals("hobbies") ? "Interests" : "Languages", catalog.optJSONArray(k.equals("hobbies") ? "interests" : "languages"), chosen);
            // Each listener captures this iteration's field and list, so hobbies and languages
            // write to separate fields.
            for (CheckBox box : list) box.setOnCheckedChangeListener((button, checked) -> syncCheckedLabels(box, list, field, button, checked));
        }
    }
    
    /**
     * Sends the user fields first and the extended profile second; if the first request throws,
     * the second is never sent. Returns an empty object because profileSaved ignores the result.
     */
    private JSONObject saveProfileRequests(JSONObject user, JSONObject profile) throws IOException, JSONException { api.request("/me", "PATCH", user); api.request("/me/extended", "PUT", profile); return obj(); }
    /**
     * Forgets only the cached profile page, so the next visit reloads it.
     */
    private void profileSaved(JSONObject result) { pages.forget("page_profile"); toast("Profile saved on app and website"); navigate("profile"); }
    
    private void saveProfile(Map<String, EditText> fields, Map<String, EditText> ex) {
        JSONObject user = obj(), profile;
        // Parses a copy of extended, so the loaded profile is unchanged if the save is abandoned.
        // An empty height_cm becomes JSON null; non-numeric text makes Integer.valueOf throw. Any
        // exception here shows the height message and sends nothing.
        try { profile = new JSONObject(extended.toString()); for (String k : fields.keySet()) user.put(k, fields.get(k).getText().toString().trim()); for (String k : ex.keySet()) { String v = ex.get(k).getText().toString().trim(); profile.put(k, k.equals("height_cm") ? (v.isEmpty() ? JSONObject.NULL : Integer.valueOf(v)) : v); }
        } catch (Exception e) { toast("Enter a valid height"); return; }
        async(() -> saveProfileRequests(user, profile), (JSONObject result) -> profileSaved(result));
    }
    
    // Moves the minimized video view with the finger; a tap without dragging restores the call.
    private boolean miniDragTouch(NativeCalls.State callState, View miniDisplay, MotionEvent ev) {
        // Always returns true, so the view keeps receiving the rest of the gesture.
        int action = ev.getActionMasked();
        // Records the raw finger position and the view's current left/top as the origin for the
        // drag.
        if (action == MotionEvent.ACTION_DOWN) { callState.miniTouchX = ev.getRawX(); callState.miniTouchY = ev.getRawY(); callState.miniStartX = miniDisplay.getLeft(); callState.miniStartY = miniDisplay.getTop(); callState.miniDragging = false; return true; }
        // Movement counts as a drag only after it exceeds the touch slop. The new position is
        // clamped into the host: with a 1080-wide host, a 300-wide view, start left 700 and dx
        // 500, x becomes min(780, 1200) = 780. Top-left gravity makes the margins absolute
        // offsets.
        if (action == MotionEvent.ACTION_MOVE) { float dx = ev.getRawX() - callState.miniTouchX, dy = ev.getRawY() - callState.miniTouchY; int slop = ViewConfiguration.get(this).getScaledTouchSlop(); if (!callState.miniDragging && (Math.abs(dx) > slop || Math.abs(dy) > slop)) callState.miniDragging = true; if (callState.miniDragging && callOverlayHost != null) { int nextX = Math.max(0, Math.min(Math.max(0, callOverlayHost.getWidth() - miniDisplay.getWidth()), Math.round(callState.miniStartX + dx))), nextY = Math.max(0, Math.min(Math.max(0, callOverlayHost.getHeight() - miniDisplay.getHeight()), Math.round(callState.miniStartY + dy))); FrameLayout.LayoutParams movedLayout = (FrameLayout.LayoutParams) miniDisplay.getLayoutParams(); movedLayout.gravity = Gravity.TOP | Gravity.LEFT; movedLayout.leftMargin = nextX; movedLayout.topMargin = nextY; movedLayout.rightMargin = 0; movedLayout.bottomMargin = 0; miniDisplay.setLayoutParams(movedLayout); } return true; }
        // Only a release that never became a drag restores the call.
        if (action == MotionEvent.ACTION_UP) { if (!callState.miniDragging && calls != null) calls.restore(); return true; }
        return true;
    }
    
    private void exploreGoalChosen(String goal) { exploreGoal(goal); }
    
    /**
     * Loads up to 100 discovery profiles, then fetches each member's full profile to compare
     * relationship_goal exactly with goal. This makes one extra request per profile and keeps the
     * discovery order.
     */
    private JSONObject fetchGoalProfiles(String goal) throws IOException, JSONException {
        JSONArray profiles = api.get("/mobile/discover?limit=100").getJSONArray("profiles"); JSONArray matching = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) { JSONObject profile = profiles.getJSONObject(i); if (goal.equals(api.get("/members/" + profile.optLong("id")).optJSONObject("profile").optString("relationship_goal"))) matching.put(profile); }
        return obj("profiles", matching);
    }
    
    private void showGoalProfiles(LinearLayout s, JSONObject result) throws JSONException {
        // Removes every child except the first, so the header at index 0 survives; with only one
        // child, nothing is removed.
        s.removeViews(1, s.getChildCount() - 1); JSONArray profiles = result.getJSONArray("profiles");
        if (profiles.length() == 0) s.addView(text("No matching profiles in your discovery results yet.", 16, muted));
        for (int i = 0; i < profiles.length(); i++) person(s, profiles.getJSONObject(i), false);
        status(true);
    }
    
    /**
     * These boot fetches wrap any failure in CompletionException, so they can run inside lambdas
     * that may not throw checked exceptions.
     */
    private JSONObject fetchBootUser() { try { return api.get("/me").getJSONObject("user"); } catch (Exception e) { throw new CompletionException(e); } }
    private JSONObject fetchBootExtended() { try { return api.get("/me/extended").getJSONObject("profile"); } catch (Exception e) { throw new CompletionException(e); } }
    private JSONObject fetchBootPrivacy() { try { return api.get("/privacy"); } catch (Exception e) { throw new CompletionException(e); } }
    
    private void leaveFilters() { navigate(tab); }
    /**
     * Gathers three responses into one object keyed catalog, prefs and privacy, the shape
     * buildFilters reads.
     */
    private JSONObject fetchFilterData() throws IOException, JSONException { return obj("catalog", api.get("/match-preferences/catalog"), "prefs", api.get("/match-preferences").getJSONObject("preferences"), "privacy", api.get("/privacy")); }
    private void filtersLocation() { location(); }
    /**
     * Saves privacy before preferences and returns only the preferences response.
     */
    private JSONObject savePrivacyAndPrefs(JSONObject privacy, JSONObject prefs) throws IOException, JSONException { api.request("/privacy", "POST", privacy); return api.request("/match-preferences", "PUT", prefs); }
    /**
     * Clears all cached pages, since saved preferences can change any listing.
     */
    private void filtersSaved(JSONObject result) { pages.clear(); toast("Preferences saved"); navigate(tab); }
    
    private void submitFilters(EditText minAge, EditText maxAge, EditText minHeight, EditText maxHeight, JSONObject p, Switch limitDistance, EditText distance, Spinner ownFamilyPlans, Map<String, List<CheckBox>> multi, Map<String, Spinner> modes, JSONObject privacy, Switch discoverable, Switch online, Switch seen, Switch receipts, Switch distanceShow) {
        // Blank heights become 0, meaning no limit, and skip the range check. Distance falls back
        // to 50 when the limit is off. For example, min age 25 with max age 20, or a height of 90,
        // throws into the catch below, and so does any non-numeric text.
        try { int min = Integer.parseInt(minAge.getText().toString()), max = Integer.parseInt(maxAge.getText().toString()), minCm = minHeight.getText().length() == 0 ? 0 : Integer.parseInt(minHeight.getText().toString()), maxCm = maxHeight.getText().length() == 0 ? 0 : Integer.parseInt(maxHeight.getText().toString()), km = limitDistance.isChecked() ? Integer.parseInt(distance.getText().toString()) : 50; if (min < 18 || max > 100 || min > max || km < 1 || km > 20000 || (minCm > 0 && (minCm < 100 || minCm > 250)) || (maxCm > 0 && (maxCm < 100 || maxCm > 250)) || minCm > 0 && maxCm > 0 && minCm > maxCm) throw new Exception();
        // Starts from a copy of the loaded prefs, so keys the form does not edit are sent back
        // unchanged. Zero heights and an unlimited distance go as JSON null, and family-plan
        // position 0 ("Not specified") goes as "". Gender and age modes are always forced to
        // required.
        JSONObject body = new JSONObject(p.toString()); body.put("min_age", min).put("max_age", max).put("min_height", minCm == 0 ? JSONObject.NULL : minCm).put("max_height", maxCm == 0 ? JSONObject.NULL : maxCm).put("max_distance_km", limitDistance.isChecked() ? km : JSONObject.NULL).put("own_family_plan", ownFamilyPlans.getSelectedItemPosition() == 0 ? "" : selectedValue(ownFamilyPlans)); JSONObject modeBody = body.optJSONObject("modes"); if (modeBody == null) modeBody = new JSONObject(); modeBody.put("genders", "required").put("age", "required");
        // Each box contributes its tag, or its text when it has no tag. Every key except genders
        // has an importance spinner registered by buildFilters; position 1 means required.
        for (String k : multi.keySet()) { JSONArray values = new JSONArray(); for (CheckBox box : multi.get(k)) if (box.isChecked()) values.put(box.getTag() == null ? box.getText().toString() : box.getTag().toString()); body.put(k, values); if (!k.equals("genders")) modeBody.put(k, modes.get(k).getSelectedItemPosition() == 1 ? "required" : "preferred"); }
        // Height and distance modes have no multi-select, so they are added after the loop.
        body.put("modes", modeBody.put("height", modes.get("height").getSelectedItemPosition() == 1 ? "required" : "preferred").put("distance", modes.get("distance").getSelectedItemPosition() == 1 ? "required" : "preferred"));
        // Copies the loaded privacy object, then overwrites its five switch values.
        JSONObject privacyBody = new JSONObject(privacy.toString()); privacyBody.put("discoverable", discoverable.isChecked()).put("show_online", online.isChecked()).put("show_last_seen", seen.isChecked()).put("read_receipts", receipts.isChecked()).put("show_distance", distanceShow.isChecked());
        // Any failure, including one while building the bodies, ends in the range message and
        // nothing is sent.
        async(() -> savePrivacyAndPrefs(privacyBody, body), (JSONObject result) -> filtersSaved(result)); } catch (Exception e) { toast("Use ages 18–100, height 100–250 cm, and distance 1–20,000 km."); }
    }
    
    private void buildFilters(LinearLayout s, JSONObject data) throws JSONException {
        JSONObject p = data.getJSONObject("prefs"), c = data.getJSONObject("catalog"), privacy = data.getJSONObject("privacy");
        Map<String, List<CheckBox>> multi = new LinkedHashMap<>(); Map<String, Spinner> modes = new LinkedHashMap<>();
        // A stored null age falls back to 18 for the minimum and 100 for the maximum.
        EditText minAge = field(s, "Minimum age", p.isNull("min_age") ? "18" : str(p, "min_age"), InputType.TYPE_CLASS_NUMBER), maxAge = field(s, "Maximum age", p.isNull("max_age") ? "100" : str(p, "max_age"), InputType.TYPE_CLASS_NUMBER);
        s.addView(text("Age is always required (18–100). Your opposite gender is selected by default and cannot be removed; you can add other genders.", 12, muted));
        EditText minHeight = field(s, "Minimum height (cm)", p.isNull("min_height") ? "" : str(p, "min_height"), InputType.TYPE_CLASS_NUMBER), maxHeight = field(s, "Maximum height (cm)", p.isNull("max_height") ? "" : str(p, "max_height"), InputType.TYPE_CLASS_NUMBER);
        // The limit switch starts on only when a maximum distance is stored; the distance field
        // still shows 50 otherwise.
        Switch limitDistance = toggle(s, "Limit distance", !p.isNull("max_distance_km")); EditText distance = field(s, "Maximum distance (km)", p.isNull("max_distance_km") ? "50" : str(p, "max_distance_km"), InputType.TYPE_CLASS_NUMBER);
        s.addView(button("Use / update my location", () -> filtersLocation()));
        // The default gender comes from me's gender, compared case-insensitively: "male" gives
        // "Female", "female" gives "Male", and anything else adds no default.
        String[] opts = new String[]{"genders", "marital_statuses", "goals", "countries", "languages", "interests", "smoking", "drinking", "family_plans"}; Set<String> defaultGender = new LinkedHashSet<>(); String oppositeGender = str(me, "gender").trim().toLowerCase(Locale.ROOT).equals("male") ? "Female" : str(me, "gender").trim().toLowerCase(Locale.ROOT).equals("female") ? "Male" : null; if (oppositeGender != null) defaultGender.add(oppositeGender);
        // Labels replace underscores with spaces, so "family_plans" becomes "family plans". Each
        // importance spinner preselects "Must match" only when the stored mode is "required".
        for (String k : opts) { String label = k.equals("genders") ? "Match genders" : k.replace('_', ' '); List<CheckBox> boxes = k.equals("genders") ? CompactMultiSelect.add(this, s, label, c.optJSONArray(k), p.optJSONArray(k), defaultGender) : CompactMultiSelect.add(this, s, label, c.optJSONArray(k), p.optJSONArray(k)); multi.put(k, boxes); if (!k.equals("genders")) modes.put(k, select(s, "Importance: " + label, new String[]{"Preferred — rank higher", "Must match"}, (p.optJSONObject("modes") != null ? p.optJSONObject("modes").optString(k, "preferred") : "preferred").equals("required") ? "Must match" : "Preferred — rank higher")); }
        JSONObject modeObject = p.optJSONObject("modes"); Spinner heightMode = select(s, "Importance: height range", new String[]{"Preferred — rank higher", "Must match"}, modeObject != null && modeObject.optString("height").equals("required") ? "Must match" : "Preferred — rank higher"); modes.put("height", heightMode); Spinner distanceMode = select(s, "Importance: distance range", new String[]{"Preferred — rank higher", "Must match"}, modeObject != null && modeObject.optString("distance").equals("required") ? "Must match" : "Preferred — rank higher"); modes.put("distance", distanceMode);
        // "Not specified" sits at position 0 and shifts the catalog values by one, matching the
        // position-0 check in submitFilters.
        String[] plans = new String[c.optJSONArray("family_plans").length() + 1]; plans[0] = "Not specified"; for (int i = 1; i < plans.length; i++) plans[i] = c.optJSONArray("family_plans").optString(i - 1);
        Spinner ownFamilyPlans = select(s, "Your family plans", plans, p.optString("own_family_plan", ""));
        // Each privacy toggle defaults to on when its key is missing.
        s.addView(title("Your privacy")); Switch discoverable = toggle(s, "Show me in discovery", privacy.optBoolean("discoverable", true)), online = toggle(s, "Show my online status", privacy.optBoolean("show_online", true)), seen = toggle(s, "Show my last seen", privacy.optBoolean("show_last_seen", true)), receipts = toggle(s, "Share read receipts", privacy.optBoolean("read_receipts", true)), distanceShow = toggle(s, "Show approximate distance", privacy.optBoolean("show_distance", true));
        // The lambda captures the widgets and reads their values only when the button is pressed.
        s.addView(primary("Save preferences", () -> submitFilters(minAge, maxAge, minHeight, maxHeight, p, limitDistance, distance, ownFamilyPlans, multi, modes, privacy, discoverable, online, seen, receipts, distanceShow)));
    }
    
    private void logoutAfterBoot() { logout(); }
    
    /**
     * Saves origin and token as a JSON string under key "session" for user "0"; failures are
     * ignored, so sign-in continues without a stored session.
     */
    private void storeSession(String token) { try { store.execute(obj("user", "0", "key", "session", "action", "set", "value", obj("origin", origin, "token", token).toString())); } catch (Exception ignored) {} }
    
    private void retryDeletedAccountPurge(long purgeUser, SharedPreferences prefs, boolean replaceScreen) { finishDeletedAccountPurge(purgeUser, prefs, replaceScreen); }
    
    // Retries every 3 seconds until the local stores were cleared.
    private void deletedAccountPurgeDone(boolean finished, long purgeUser, SharedPreferences prefs, boolean replaceScreen) {
        // Stops the retry chain once the activity is finishing.
        if (isFinishing()) return;
        if (!finished) { handler.postDelayed(() -> retryDeletedAccountPurge(purgeUser, prefs, replaceScreen), 3000); return; }
        // Clears the purge flag, takes active from the current window focus and shows login; the
        // deletion message appears only when replaceScreen is set.
        localDeletionPurge = false; active = hasWindowFocus(); showLogin(); if (replaceScreen) toast("Your account and local app data were deleted");
    }
    
    /**
     * Reports its result through runOnUiThread, so it can be called off the main thread.
     */
    private void purgeLocalData(long purgeUser, SharedPreferences prefs, boolean replaceScreen) {
        boolean cleared = false;
        try {
            // Holding the store lock keeps both clears and the media clear together against other
            // code synchronized on store.
            synchronized (store) {
                store.execute(obj("user", "0", "action", "clear"));
                if (purgeUser > 0) {
                    store.execute(obj("user", String.valueOf(purgeUser), "action", "clear"));
                    mediaStore.clear(purgeUser);
                }
                // Set only after every clear succeeded; any exception leaves it false and triggers
                // a retry.
                cleared = true;
            }
        } catch (Exception ignored) {}
        // The pending-purge markers are removed only after success. commit writes them
        // synchronously, so a failed purge stays recorded.
        if (cleared) prefs.edit().remove("deleted_account_purge_pending").remove("deleted_account_purge_owner").commit();
        final boolean finished = cleared;
        runOnUiThread(() -> deletedAccountPurgeDone(finished, purgeUser, prefs, replaceScreen));
    }
    
    private JSONObject requestPasswordReset(EditText email) throws IOException, JSONException { return api.request("/password-reset/request", "POST", obj("email", email.getText().toString().trim())); }
    private void passwordResetSent(AlertDialog dialog, JSONObject result) { dialog.dismiss(); toast("If the account exists, a reset link will be emailed."); }
    /**
     * The dialog is dismissed only in passwordResetSent, so a failed request leaves it open for
     * another try.
     */
    private void submitPasswordReset(EditText email, AlertDialog dialog, View view) { async(() -> requestPasswordReset(email), (JSONObject result) -> passwordResetSent(dialog, result)); }
    /**
     * Replacing the positive button's listener stops AlertDialog from closing on click. getButton
     * returns null until the dialog is shown, so this must run after show.
     */
    private void bindPasswordResetButton(AlertDialog dialog, EditText email, DialogInterface shown) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> submitPasswordReset(email, dialog, v)); }
    
    private JSONObject startGoogleSignIn() throws IOException, JSONException {
        // The finally block resets googleStarting whether the request returns or throws.
        try { return api.request("/auth/google/start", "POST", obj("link", Boolean.FALSE, "native", Boolean.TRUE)); } finally { googleStarting = false; }
    }
    /**
     * Saves value under key "google" for user "0". Unlike storeSession, failures propagate to the
     * caller.
     */
    private JSONObject storeGoogleState(String value) throws Exception { return store.execute(obj("user", "0", "key", "google", "action", "set", "value", value)); }
}
