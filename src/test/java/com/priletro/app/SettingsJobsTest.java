/*
 * Drives Settings through MainActivity against the stub server. Most tests start from settings,
 * which creates and logs in Ana and waits for the hub; they then act on rows, switches and dialogs
 * and check the screen and what the server or the local stores hold. value reads the text beside a
 * row's label, and toggle casts a labelled view to a switch-like button.
 */
package com.priletro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings jobs, each run from Profile › Settings (or its own entry) through MainActivity against the stub server. */
public class SettingsJobsTest extends AppHarness {
    /** Logs in as a new member Ana and opens Settings from the Profile tab's ⚙. */
    private NativeApi settings() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        tap("⚙");
        // The pause row is the sign that the hub has loaded.
        until("settings", () -> find("Pause / resume discovery") != null);
        return ana;
    }

    /** The value shown beside a settings row's label. */
    private String value(String row) {
        View entry = (View) find(row).getParent();
        // The value is the second child of the label's parent, with the › chevron removed, so
        // "Visible ›" gives Visible.
        return ((TextView) ((android.view.ViewGroup) entry).getChildAt(1)).getText().toString().replace("›", "").trim();
    }

    private CompoundButton toggle(String label) { return (CompoundButton) find(label); }

    @Test
    public void languageChoiceTranslatesTheAppAndIsSavedOnTheServer() throws Exception {
        NativeApi ana = settings();
        tap("Language");
        answer("Français");
        // Choosing French rebuilds the screen in French.
        until("French settings", () -> find("Paramètres") != null);
        assertEquals("Français", value("Langue"));
        assertNotNull(find("Suspendre / reprendre la découverte"));
        // The locale reaches the server asynchronously, so the test waits; the lambda wraps the
        // checked exception that ana.get throws.
        until("server locale", () -> { try { return "fr".equals(ana.get("/international/settings").getString("locale")); } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test
    public void languageChosenOnAnotherDeviceIsAdoptedWhenSettingsOpen() throws Exception {
        NativeApi ana = member("Ana", "Female");
        // The language is set on the server before login, as another device would set it.
        ana.request("/international/language", "PUT", new JSONObject().put("locale", "ar"));
        logIn("Ana");
        tap("Profile");
        tap("⚙");
        until("Arabic settings", () -> find("الإعدادات") != null);
        assertEquals("ar", NativeLanguage.code(activity));
        // Arabic must also switch the window to right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void matchPreferencesAndPrivacyAreSavedOnTheServer() throws Exception {
        NativeApi ana = settings();
        tap("Location, age & match preferences");
        fill("Minimum age", "25");
        // Waits for the privacy switches before using them.
        until("privacy", () -> find("Show my online status") != null);
        toggle("Show my online status").performClick();
        tap("Save preferences");
        toasted("Preferences saved");
        assertEquals(25, ana.get("/match-preferences").getJSONObject("preferences").getInt("min_age"));
        assertFalse(ana.get("/privacy").getBoolean("show_online"));
        // Discoverable keeps its default of true; only the online status changed.
        assertTrue(ana.get("/privacy").getBoolean("discoverable"));
    }

    @Test
    public void matchPreferencesOutsideTheAllowedRangesAreRefused() throws Exception {
        NativeApi ana = settings();
        tap("Location, age & match preferences");
        // 17 is below the minimum age of 18.
        fill("Minimum age", "17");
        tap("Save preferences");
        toasted("Use ages 18–100, height 100–250 cm, and distance 1–20,000 km.");
        fill("Minimum age", "30");
        // With a valid age, a height of 90 cm is below the 100 cm floor.
        fill("Minimum height (cm)", "90");
        ShadowToast.reset();
        tap("Save preferences");
        toasted("Use ages 18–100, height 100–250 cm, and distance 1–20,000 km.");
        // min_age is still null, so neither refused save reached the server.
        assertTrue(ana.get("/match-preferences").getJSONObject("preferences").isNull("min_age"));
    }

    @Test
    public void useMyLocationAsksPermissionThenSendsTheNetworkFix() throws Exception {
        NativeApi ana = settings();
        tap("Location, age & match preferences");
        tap("Use / update my location");
        // The system asks the member, who allows the approximate location.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // 42 is the request code the app must use for the location permission.
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission dialog is not answered on its own here, so the grant and the callback are
        // supplied by hand.
        activity.onRequestPermissionsResult(42, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        toasted("Getting approximate location…");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // The fix is stamped with the current time so it counts as recent.
        fix.setLatitude(45.76); fix.setLongitude(4.84); fix.setAccuracy(800); fix.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle();
        toasted("Location updated");
        long me = id(ana);
        // The coordinates must match within 1e-9 degrees; the lock guards the shared server state.
        synchronized (server.state) { assertArrayEquals(new double[]{45.76, 4.84}, server.state.users.get(me).location, 1e-9); }
    }

    @Test
    public void pauseAndResumeDiscoveryFlipsVisibilityOnTheServer() throws Exception {
        NativeApi ana = settings();
        assertEquals("Visible", value("Pause / resume discovery"));
        tap("Pause / resume discovery");
        until("paused", () -> "Paused".equals(value("Pause / resume discovery")));
        assertFalse(ana.get("/privacy").getBoolean("discoverable"));
        tap("Pause / resume discovery");
        until("visible", () -> "Visible".equals(value("Pause / resume discovery")));
        assertTrue(ana.get("/privacy").getBoolean("discoverable"));
    }

    @Test
    public void notificationPreferencesAreSavedAndStopLikeAndMatchNotices() throws Exception {
        NativeApi ana = settings(), ben = member("Ben", "Male");
        tap("Notification settings");
        until("switches", () -> find("Likes") != null);
        assertTrue(toggle("Likes").isChecked());
        // Turns off likes and matches and leaves messages on.
        toggle("Likes").performClick();
        toggle("Matches").performClick();
        tap("Save");
        toasted("Notification preferences saved");
        until("settings", () -> find("Pause / resume discovery") != null);
        JSONObject saved = ana.get("/experience/settings");
        assertFalse(saved.getBoolean("notify_likes") || saved.getBoolean("notify_matches"));
        assertTrue(saved.getBoolean("notify_messages"));
        ben.request("/mobile/swipe/" + id(ana), "POST", new JSONObject().put("action", "like"));
        ana.request("/mobile/swipe/" + id(ben), "POST", new JSONObject().put("action", "like"));
        // With those notices off, a like and the mutual like that answers it leave Ana's
        // notification list empty.
        assertEquals(0, ana.get("/notifications").getJSONArray("notifications").length());
    }

    @Test
    public void offlineStorageClearsDownloadedMedia() throws Exception {
        NativeApi ana = settings();
        long me = id(ana);
        // Puts a three-byte file in the media store so that clearing has something to remove.
        activity.mediaStore.put(me, "file_7", new byte[]{1, 2, 3});
        tap("Offline storage");
        tap("Clear downloaded media");
        answer("Clear");
        toasted("Downloaded media cleared");
        assertNull(activity.mediaStore.get(me, "file_7"));
    }

    @Test
    public void supportRequestIsSentWithItsCategory() throws Exception {
        NativeApi ana = settings();
        tap("Help & support");
        // Index 2 is the category saved as Safety, as the check below expects.
        spinner("Category").setSelection(2);
        fill("Tell us what happened", "Someone is pretending to be me");
        tap("Send request");
        toasted("Request sent");
        until("settings", () -> find("Pause / resume discovery") != null);
        long me = id(ana);
        synchronized (server.state) {
            // Reads the first ticket, which is the only request this test sends.
            JSONObject ticket = server.state.tickets.get(0);
            assertEquals("Safety", ticket.getString("category"));
            assertEquals("Someone is pretending to be me", ticket.getString("message"));
            assertEquals(me, ticket.getLong("user_id"));
        }
    }

    @Test
    public void anEmptySupportMessageIsRefused() throws Exception {
        settings();
        tap("Help & support");
        // A message of spaces counts as empty.
        fill("Tell us what happened", "   ");
        tap("Send request");
        toasted("Choose a category and describe the request.");
        assertNotNull(find("Send request"));
        // The form stays open and no ticket is stored.
        synchronized (server.state) { assertTrue(server.state.tickets.isEmpty()); }
    }

    @Test
    public void hubShowsVersionAndEmailNoticeAndKeepsTheAutoDownloadChoice() throws Exception {
        settings();
        // The version text is matched exactly.
        assertNotNull(find("Version 1.0.17-direct · build 20"));
        assertEquals("ana@example.com", value("Email"));
        tap("Email");
        toasted("Email is managed through your verified website account.");
        CompoundButton auto = toggle("Download app updates automatically");
        assertTrue(auto.isChecked());
        auto.performClick();
        settle();
        // A default of true would pass if nothing were written, so reading false shows the choice
        // was saved.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("priletro_updates", Context.MODE_PRIVATE).getBoolean("auto_download", true));
    }

    @Test
    public void notificationsListShowsNoticesAndMarkAllAsReadReadsThem() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male");
        ben.request("/mobile/swipe/" + id(ana), "POST", new JSONObject().put("action", "like"));
        logIn("Ana");
        tap("Profile");
        tap("Notifications");
        until("notice", () -> find("Ben liked you") != null);
        // Records the unread text colour so that marking as read can be seen as a change of
        // colour.
        int unread = find("Ben liked you").getCurrentTextColor();
        tap("Mark all as read");
        until("read", () -> find("Ben liked you") != null && find("Ben liked you").getCurrentTextColor() != unread);
        assertTrue(ana.get("/notifications").getJSONArray("notifications").getJSONObject(0).getBoolean("is_read"));
        tap("‹ My profile");
        until("profile", () -> "profile".equals(activity.screen));
    }
}
