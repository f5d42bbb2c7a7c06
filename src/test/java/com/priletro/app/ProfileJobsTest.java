/*
 * Drives the profile features end to end: each test creates members through NativeApi on the stub
 * server, logs in through MainActivity, works the screens with the harness's tap, fill, answer and
 * until helpers, then checks both the texts shown and what the server stored. The private helpers
 * cover what those calls do not reach: plus opens a section's add button, pick answers the
 * document picker with bytes, box and rows find views inside a popup or the window, and photos
 * reads the gallery ids back from the server. Server calls and screen checks are interleaved, so
 * each test's steps must run in the order written.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Profile jobs, each run from the Profile tab (or Settings) through MainActivity against the stub server. */
public class ProfileJobsTest extends AppHarness {
    /** Taps the ＋ beside a section title of the profile page. */
    private void plus(String section) {
        // Waits for the section title first; the ＋ is taken to be the second child of the title's
        // parent, so a change to that layout breaks every caller.
        until(section, () -> find(section) != null);
        ((ViewGroup) find(section).getParent()).getChildAt(1).performClick();
        settle();
    }

    /** The system's document picker answers the app's last request with an image (or other bytes) under a content URI. */
    private void pick(int requestCode, byte[] bytes) {
        // Takes the last activity-for-result the app started and checks that it is an image
        // open-document request with the expected code; if the app started none, the next line
        // fails.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        // The URI is built from the request code and the byte count: code 61 and a 20-byte array
        // give a path ending image%3A6120. Two pictures of the same size under the same code
        // therefore share one URI.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + requestCode + bytes.length);
        // The supplier builds a fresh stream on each call, so the app can open the URI more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // Delivers RESULT_OK with the URI as the result's data, as the picker would, then lets the
        // app's work run.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /**
     * Encodes a blank 40 by 60 RGB image as PNG, giving bytes that decode as a real image.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Reads the member's gallery from the server and returns the photo ids in the order the server
     * lists them; the tests take index 0 as the main photo.
     */
    private static long[] photos(NativeApi api) throws Exception {
        JSONArray list = api.get("/gallery/" + id(api)).getJSONArray("photos");
        long[] ids = new long[list.length()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.getJSONObject(i).getLong("id");
        return ids;
    }

    @Test
    public void profileTabShowsMyDetailsPromptsAndInterests() throws Exception {
        NativeApi ana = member("Ana", "Female");
        ana.request("/me/extended", "PUT", new JSONObject().put("hobbies", "Hiking, Jazz").put("personality", "Calm"));
        ana.request("/experience/prompts", "PUT", new JSONObject().put("prompts", new JSONArray().put(new JSONObject().put("question", "My ideal weekend").put("answer", "Mountains"))));
        logIn("Ana");
        tap("Profile");
        // The prompt is shown as its question and answer joined by a newline in a single text.
        until("profile", () -> texts().contains("My ideal weekend\nMountains"));
        assertEquals("profile", activity.screen);
        // Checks that these texts appear next to each other, in this order, in the screen text;
        // the first argument prints the whole text on failure.
        assertTrue(texts(), texts().contains("|Ana|Lyon|Edit profile|Hiking, Jazz|My Photos|"));
        assertTrue(texts(), texts().contains("|Hiking, Jazz|Calm|"));
    }

    @Test
    public void editProfileSavesFieldsAndInterestsOnTheServer() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        tap("Edit profile");
        fill("City", "Paris");
        fill("Job title", "Nurse");
        tap("Interests");
        CheckBox jazz = box("Jazz");
        // Ticks Jazz in the interests popup; the save must then send it as the hobbies field.
        jazz.performClick();
        tap("Save profile");
        toasted("Profile saved on app and website");
        until("profile", () -> texts().contains("|Ana|Paris|"));
        // City is read back from the base user record, and hobbies and occupation from the
        // extended profile, so both stores are checked.
        assertEquals("Paris", ana.get("/me").getJSONObject("user").getString("city"));
        JSONObject ext = ana.get("/me/extended").getJSONObject("profile");
        assertEquals("Jazz", ext.getString("hobbies"));
        assertEquals("Nurse", ext.getString("occupation"));
    }

    /** The check box with the text in the picker popup that is showing. */
    private CheckBox box(String text) {
        // Uses the application's latest popup window; the check boxes are searched among the
        // direct children of the popup content's first child.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup list = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        // contentEquals compares against the CharSequence text without building a String, and the
        // first match wins.
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i) instanceof CheckBox b && text.contentEquals(b.getText())) return b;
        throw new AssertionError("no " + text);
    }

    @Test
    public void editProfileRefusesAMissingNameAndAnInvalidHeight() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        tap("Edit profile");
        // A height that is not a number must be refused.
        fill("Height (cm)", "tall");
        tap("Save profile");
        toasted("Enter a valid height");
        // Clearing the height leaves the blank name as the error to hit; a single space counts as
        // missing.
        fill("Height (cm)", "");
        fill("Name", " ");
        fill("City", "Paris");
        tap("Save profile");
        toasted("Your name is required.");
        // The form is still open and the server keeps the original name and city, so neither
        // refused save sent the City change.
        assertEquals("form", activity.screen);
        JSONObject user = ana.get("/me").getJSONObject("user");
        assertEquals("Ana", user.getString("full_name"));
        assertEquals("Lyon", user.getString("city"));
    }

    @Test
    public void photosAddSetMainAndDelete() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        plus("My Photos");
        tap("Add photo");
        // Request code 61 is the one the app must use for gallery photos; pick checks it.
        pick(61, png());
        toasted("Photo added");
        tap("Add photo");
        pick(61, png());
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences of the label give
        // n+1 pieces: 3 pieces means two photo rows.
        until("two photos", () -> texts().split("Set as main photo", -1).length == 3);
        long[] ids = photos(ana);
        assertEquals(2, ids.length);
        // The second photo's row: set it as main.
        View second = rows("Set as main photo")[1];
        second.performClick();
        settle();
        // photos throws a checked exception, which the lambda rethrows as an AssertionError; waits
        // until the second upload is listed first, that is, has become the main photo.
        until("main moved", () -> { try { return photos(ana)[0] == ids[1]; } catch (Exception e) { throw new AssertionError(e); } });
        // After the reorder the second row is expected to hold the first upload, which the check
        // that only ids[1] remains confirms.
        rows("Delete photo")[1].performClick();
        answer("Delete");
        until("one photo", () -> texts().split("Set as main photo", -1).length == 2);
        assertTrue(Arrays.equals(new long[]{ids[1]}, photos(ana)));
        // The remaining photo's row shows the Main marker right after its action.
        assertTrue(texts(), texts().contains("Set as main photo|Main"));
    }

    /** The clickable rows whose label is the text, in screen order. */
    private View[] rows(String label) {
        java.util.List<View> out = new java.util.ArrayList<>();
        // Walks the whole window tree depth first, so rows come out in screen order of the
        // children.
        collect(activity.getWindow().getDecorView(), label, out);
        return out.toArray(new View[0]);
    }

    private static void collect(View v, String label, java.util.List<View> out) {
        // For a matching label, climbs to the nearest ancestor with a click listener; if none has
        // one, it stops at the topmost View and adds that view anyway.
        if (v instanceof TextView t && label.contentEquals(t.getText())) { View row = v; while (!row.hasOnClickListeners() && row.getParent() instanceof View p) row = p; out.add(row); }
        // Recurses into every child whether or not this view matched.
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), label, out);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as Android does: bytes that are no image give no bitmap
    public void aFileThatIsNotAnImageIsNotUploaded() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        // Taps the add-photo entry by its full text, the ＋ and the label joined by a newline.
        tap("＋\nAdd photo");
        pick(61, "not an image".getBytes());
        // The refusal dialog's title and message must both appear, and the server must hold no
        // photo.
        until("refusal", () -> dialogTexts().contains("Photo not uploaded|Choose a valid photo|"));
        assertEquals(0, photos(ana).length);
    }

    @Test
    public void promptsAreSavedAndShownOnTheProfile() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        plus("My Prompts");
        spinner("Prompt 1").setSelection(2);
        fill("Answer 1", "Honest talk");
        tap("Save prompts");
        toasted("Prompts saved");
        until("profile", () -> texts().contains("I'm looking for\nHonest talk"));
        assertEquals("Honest talk", ana.get("/experience/prompts").getJSONArray("prompts").getJSONObject(0).getString("answer"));
    }

    @Test
    public void promptsRefuseAnAnswerWithoutAPromptOrARepeatedPrompt() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        // Opens the prompts form from the empty prompt card, whose text joins the ＋ with its two
        // lines.
        tap("＋\nSelect a prompt\nShow your personality");
        fill("Answer 1", "Honest talk");
        tap("Save prompts");
        // An answer with no prompt chosen is refused with the shared prompt message.
        toasted("Choose different prompts; answers can have up to 240 characters.");
        // Choosing the same entry in both spinners makes a repeated prompt.
        spinner("Prompt 1").setSelection(1);
        spinner("Prompt 2").setSelection(1);
        fill("Answer 2", "Sunny days");
        // Clears earlier toasts so the check below can only match the second refusal.
        ShadowToast.reset();
        tap("Save prompts");
        toasted("Choose different prompts; answers can have up to 240 characters.");
        assertEquals("form", activity.screen);
        // Neither refusal reached the server: its prompt list stays empty.
        assertEquals(0, ana.get("/experience/prompts").getJSONArray("prompts").length());
    }

    @Test
    public void verificationSubmitsASelfieAndItsBackButtonReturnsToTheProfile() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        tap("Photo verification");
        until("status", () -> texts().contains("Status: none"));
        tap("Start photo verification");
        // The challenge dialog must show a selfie code beginning PRL-.
        until("code", () -> dialogTexts().startsWith("Selfie code: PRL-"));
        answer("Choose selfie");
        // Request code 62 is the selfie pick; the blank PNG is accepted as an image.
        pick(62, png());
        toasted("Selfie submitted for review");
        until("pending", () -> texts().contains("Status: pending"));
        // While the status is pending, the start button is gone.
        assertNull(find("Start photo verification"));
        assertEquals("pending", ana.get("/experience/verification").getString("status"));
        tap("‹ My profile");
        until("profile", () -> "profile".equals(activity.screen));
    }

    @Test
    public void aSelfieWithAnOutdatedCodeShowsTheServersRefusal() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        tap("Photo verification");
        tap("Start photo verification");
        answer("Choose selfie");
        // Meanwhile another device starts a new verification round, which replaces the code.
        ana.request("/experience/verification/challenge", "POST", new JSONObject());
        // The pick now answers a request whose code the server has already replaced.
        pick(62, png());
        until("refusal", () -> dialogTexts().contains("Photo not uploaded|The selfie code expired. Start the verification again.|"));
        // The refused selfie leaves the status at none.
        assertEquals("none", ana.get("/experience/verification").getString("status"));
    }

    @Test
    public void previewShowsMyPublicProfileAndGoesBackToSettings() throws Exception {
        member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        tap("⚙");
        tap("Profile preview");
        // With no photos, the preview shows gender, city, visibility and the empty-photo line in
        // this order.
        until("preview", () -> texts().contains("|Female|Lyon|Visible in Discover|No public photos|"));
        tap("‹ Settings");
        // The back button returns to Settings, recognised by its pause row.
        until("settings", () -> find("Pause / resume discovery") != null);
    }
}
