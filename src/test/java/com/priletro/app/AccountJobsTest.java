/*
 * Runs account, session and navigation flows through the live MainActivity against a stub server,
 * then checks the activity's screen, its toasts and dialogs, the stub's state and the "native"
 * preferences. Each test seeds members with member, starts the app with launch, restart or logIn,
 * and acts through tap, type, fill and answer. Results that come from background work are awaited
 * with until before they are asserted. The private helpers at the end open settings rows, follow
 * the Google browser hand-off, load a page as a browser would, tick the terms box and collect the
 * shown views of a type from the window.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.priletro.stub.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account, session and navigation jobs, each run from its entry through MainActivity against the stub server. */
public class AccountJobsTest extends AppHarness {

    // Job 1
    @Test
    public void savedSessionIsRestoredOnLaunchUntilTheServerRevokesIt() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        // The first restart carries the saved session straight to Discover. Only the second
        // restart, after the token is revoked, falls back to login.
        restart();
        until("Discover", () -> "discover".equals(activity.screen));
        // The revocation goes through Ana's own API client rather than the app, so the app learns
        // of it only on its next start.
        ana.request("/auth/logout-all", "POST", new JSONObject());
        restart();
        until("login", () -> "login".equals(activity.screen));
    }

    // Job 1, restricted branch
    @Test
    public void restrictedAccountShowsItsReasonAndOnlyLogsOut() throws Exception {
        member("Ana", "Female");
        // The restriction is set on the stub's stored user before launch, so the log-in reply
        // already carries the flag and its reason.
        server.state.byEmail("ana@example.com").u.put("restricted", true).put("restriction_reason", "Under review");
        launch();
        type("you@example.com", "ana@example.com");
        type("Enter your password", "secret-Ana");
        tap("Log in");
        until("restricted page", () -> find("Account unavailable") != null);
        assertNotNull(find("Under review"));
        // Log out is checked without until, so on the restricted page it switches to login at
        // once.
        tap("Log out");
        assertEquals("login", activity.screen);
    }

    // Job 2 (the log-in itself is MainActivityTest's)
    @Test
    public void logInRefusesEmptyFieldsAndShowsTheServersMessage() throws Exception {
        member("Ana", "Female");
        launch();
        tap("Log in");
        // The empty-field refusal is asserted right after the tap, with no wait, so the app itself
        // raises it.
        assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast());
        type("you@example.com", "ana@example.com");
        type("Enter your password", "wrong");
        tap("Log in");
        // The wrong-password message needs until because it comes back from the server, and the
        // screen must still be login afterwards.
        until("error", () -> find("Incorrect email or password.") != null);
        assertEquals("login", activity.screen);
    }

    // Job 3
    @Test
    public void googleSignInResumedAfterARestartSignsTheMemberIn() throws Exception {
        member("Ana", "Female");
        launch();
        String page = startGoogle();
        // The restart falls after the browser hand-off but before the page is visited, so the new
        // activity has to pick up the pending flow and show its resuming notice.
        restart();
        until("resumed flow", () -> find("Continuing Google sign-in…") != null);
        // Visiting the stub's page with an email completes the flow on the server side, and the
        // resumed activity then signs Ana in.
        browse(page + "?email=ana@example.com");
        until("Discover", () -> "discover".equals(activity.screen));
    }

    // Job 3, a flow the server no longer has
    @Test
    public void googleSignInTheServerNoLongerKnowsAsksToStartAgain() throws Exception {
        launch();
        startGoogle();
        // Emptying the stub's flows under a lock on its state makes the app's next check find its
        // flow gone, and Continue with Google is enabled again.
        synchronized (server.state) { server.state.flows.clear(); }
        until("message", () -> find("This Google sign-in attempt is no longer available. Tap Continue with Google to try again.") != null);
        assertTrue(find("Continue with Google").isEnabled());
    }

    // Job 4, from the signup screen's Google button (job 3's other entry)
    @Test
    public void googleSignupAsksBirthdayAndGenderThenCreatesTheAccount() throws Exception {
        launch();
        tap("Create an account");
        // The name passed to the stub page becomes the new account's name, which is checked at the
        // end.
        browse(startGoogle() + "?email=new@example.com&name=Nia");
        until("signup", () -> find("Finish your Google signup") != null);
        // The create button stays disabled until agree ticks the terms box.
        assertFalse(find("Create my account").isEnabled());
        agree();
        tap("Create my account");
        // Missing requirements are reported one at a time: first an error on the birthday field,
        // then, after a birthday is picked, a toast for the gender.
        assertNotNull(((EditText) find("Select your birthday")).getError());
        pickBirthday();
        tap("Create my account");
        assertEquals("Choose your gender to continue.", ShadowToast.getTextOfLatestToast());
        // Choosing item 2 of the first shown spinner supplies the gender, and that is enough for
        // the account to be created.
        views(Spinner.class).get(0).setSelection(2);
        tap("Create my account");
        until("Discover", () -> "discover".equals(activity.screen));
        assertEquals("Nia", server.state.byEmail("new@example.com").name());
    }

    // Job 5
    @Test
    public void emailSignupRefusesAMissingFieldThenCreatesTheAccount() throws Exception {
        member("Ana", "Female");
        launch();
        tap("Create an account");
        fill("Full name", "Zoe");
        fill("Email address", "zoe@example.com");
        fill("Password", "secret-Zoe");
        // The assertion at the end expects +91612345678 while the country chosen is France, so the
        // dialing code stored with the phone does not follow the country field.
        type("0000000000", "612345678");
        agree();
        tap("Create account");
        assertNotNull(((EditText) find("Select your birthday")).getError());
        pickBirthday();
        // Choosing France is what starts the city lookup. The wait succeeds only once the city
        // adapter holds exactly one entry, Lyon.
        type("Tap or type to search countries", "France");
        until("Lyon offered", () -> {
            android.widget.AutoCompleteTextView city = (android.widget.AutoCompleteTextView) find("Tap or type to search cities");
            return city != null && city.getAdapter().getCount() == 1 && "Lyon".equals(city.getAdapter().getItem(0));
        });
        // Create account with the city still empty puts an error on the city field, and the stub
        // has no Zoe yet, so no account was created.
        tap("Create account");
        assertNotNull(((EditText) find("Tap or type to search cities")).getError());
        assertNull(server.state.byEmail("zoe@example.com"));
        type("Tap or type to search cities", "Lyon");
        // Item 1 of the first shown spinner is stored by the server as Female, as the gender
        // assertion below shows.
        views(Spinner.class).get(0).setSelection(1);
        tap("Create account");
        until("login", () -> "login".equals(activity.screen));
        // A successful email signup does not sign the member in. It returns to login with the
        // verification toast.
        assertEquals("Check your email for the verification link, then log in.", ShadowToast.getTextOfLatestToast());
        JSONObject zoe = server.state.byEmail("zoe@example.com").u;
        assertEquals("FR", zoe.getString("country_code"));
        assertEquals("Female", zoe.getString("gender"));
        assertEquals("+91612345678", zoe.getString("phone_number"));
    }

    // Job 6
    @Test
    public void forgottenPasswordSendsAResetLink() throws Exception {
        member("Ana", "Female");
        launch();
        tap("Forgot password?");
        answer("Send reset link");
        // Submitting an empty address shows the refusal on the page while the reset dialog stays
        // open, so the user can correct it in place.
        until("the refusal beside the open dialog", () -> texts().contains("|Enter a valid email address.|") && dialogTexts().contains("Reset password"));
        fill("Email address", " ana@example.com ");
        answer("Send reset link");
        until("toast", () -> "If the account exists, a reset link will be emailed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("ana@example.com"), server.state.resets);
    }

    // Job 7
    @Test
    public void legalDocumentsOpenFromSignupAndSettings() throws Exception {
        member("Ana", "Female");
        launch();
        tap("Create an account");
        tap("Terms of Service");
        // Each legal document opens in a dialog whose text begins with its title.
        assertTrue(dialogTexts().startsWith("Terms of Service|"));
        ShadowDialog.getLatestDialog().dismiss();
        tap("Back to login");
        logIn("Ana");
        openSettings("Legal");
        tap("Privacy Policy");
        assertTrue(dialogTexts().startsWith("Privacy Policy|"));
        ShadowDialog.getLatestDialog().dismiss();
        // Back from the legal page returns to Settings rather than leaving the signed-in app.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(find("Settings"));
    }

    // Job 8
    @Test
    public void connectToAnotherWebsiteRefusesAnInvalidOriginAndTheNextStartUsesAValidOne() throws Exception {
        // A second stub on port 0 gets a free port from the system. It is stopped in finally, so a
        // failed assertion does not leave it running.
        StubServer other = new StubServer().start(0);
        try {
            NativeApi api = new NativeApi(other.origin());
            // Oli is registered directly on the second server, so the log-in after restart shows
            // that the app talks to that origin.
            api.request("/register", "POST", new JSONObject().put("full_name", "Oli").put("email", "oli@example.com").put("password", "secret-Oli").put("terms_accepted", true));
            launch();
            tap("Connect to your website");
            // An origin that carries a path is refused, and the dialog stays open for another try.
            fill("Website API origin", "http://example.com/app");
            answer("Connect");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // With a trailing slash the origin is accepted, and the slash is dropped: the saved
            // value equals other.origin() exactly.
            fill("Website API origin", other.origin() + "/");
            answer("Connect");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(other.origin(), RuntimeEnvironment.getApplication().getSharedPreferences("native", Context.MODE_PRIVATE).getString("origin", ""));
            // The restart reads the saved origin, so Oli's credentials reach the second server.
            restart();
            type("you@example.com", "oli@example.com");
            type("Enter your password", "secret-Oli");
            tap("Log in");
            until("Discover", () -> "discover".equals(activity.screen));
        } finally {
            other.stop();
        }
    }

    // Job 9
    @Test
    public void logOutReturnsToLoginAndForgetsTheSession() throws Exception {
        member("Ana", "Female");
        logIn("Ana");
        openSettings("Log out");
        // Log out takes effect at once. The restart then confirms that no session was kept to
        // restore.
        assertEquals("login", activity.screen);
        restart();
        until("login", () -> "login".equals(activity.screen));
    }

    // Job 10
    @Test
    public void signOutFromAllDevicesEndsEverySession() throws Exception {
        NativeApi ana = member("Ana", "Female");
        logIn("Ana");
        openSettings("Sign out from all devices");
        answer("Sign out");
        until("login", () -> "login".equals(activity.screen));
        // Beyond the app's own screen, the stub holds no sessions, and Ana's separate token is now
        // answered with 401.
        assertTrue(server.state.sessions.isEmpty());
        try { ana.get("/me"); throw new AssertionError("still signed in"); } catch (NativeApi.Failure expected) { assertEquals(401, expected.status); }
    }

    // Job 11
    @Test
    public void activeSessionsListEverySignInAndOfferSignOutForAnUnfamiliarOne() throws Exception {
        member("Ana", "Female");
        logIn("Ana");
        openSettings("Active sessions");
        until("sessions", () -> find("Other session") != null);
        assertNotNull(find("This session"));
        // While every session is familiar, the page offers no sign-out-all button.
        assertNull(find("Sign out from all devices"));
        // Marks every session except the app's own token as unfamiliar. The page is then left and
        // reopened so that it reloads the list and shows the button.
        synchronized (server.state) { for (com.priletro.stub.State.Session s : server.state.sessions.values()) s.unfamiliar = !s.token.equals(activity.api.token); }
        tap("‹ Settings");
        tap("Active sessions");
        tap("Sign out from all devices");
        assertTrue(dialogTexts().startsWith("Sign out from all devices?|"));
    }

    // Job 12
    @Test
    public void deleteAccountShowsTheServersRefusalThenErasesAccountAndLocalData() throws Exception {
        member("Ana", "Female");
        logIn("Ana");
        // The id is captured before deletion so that the user's absence can be checked afterwards.
        long id = activity.me.getLong("id");
        openSettings("Delete account");
        fill("Account email", "other@example.com");
        answer("Delete account");
        // A mismatched email is refused on the field itself, with no wait, before any password is
        // checked.
        assertEquals("Enter the email shown on your account", String.valueOf(input("Account email").getError()));
        fill("Account email", "ana@example.com");
        fill("Current password", "wrong");
        answer("Delete account");
        // A wrong password is refused by the server with a toast, and the user record remains.
        until("refusal", () -> "The password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(server.state.users.get(id));
        fill("Current password", "secret-Ana");
        answer("Delete account");
        until("login", () -> "login".equals(activity.screen));
        assertEquals("Your account and local app data were deleted", ShadowToast.getTextOfLatestToast());
        assertNull(server.state.users.get(id));
        // After deletion, the local store's session for user "0" is empty and the purge flag is
        // gone, which shows that the local erase finished.
        assertTrue(activity.store.execute(new JSONObject().put("user", "0").put("key", "session").put("action", "get")).isNull("value"));
        assertFalse(prefs().contains("deleted_account_purge_pending"));
    }

    // Job 12, an interrupted purge
    @Test
    public void anInterruptedPurgeFinishesOnTheNextStart() throws Exception {
        member("Ana", "Female");
        logIn("Ana");
        // The pending-purge flag and its owner are written by hand, as if a deletion had been
        // interrupted. commit writes synchronously, so the restart sees them.
        prefs().edit().putBoolean("deleted_account_purge_pending", true).putLong("deleted_account_purge_owner", activity.me.getLong("id")).commit();
        restart();
        until("login", () -> "login".equals(activity.screen));
        assertFalse(prefs().contains("deleted_account_purge_pending"));
    }

    // Job 13
    @Test
    public void tabsTopBarAndBackMoveBetweenScreens() throws Exception {
        member("Ana", "Female");
        logIn("Ana");
        tap("Messages");
        assertEquals("messages", activity.screen);
        ((View) activity.top.getChildAt(activity.top.getChildCount() - 1)).performClick();
        until("filters", () -> find("Match preferences") != null);
        tap("‹ Back");
        tap("Profile");
        assertEquals("profile", activity.screen);
        tap("⚙");
        until("settings", () -> find("Log out") != null);
        tap("‹ My profile");
        until("profile", () -> "profile".equals(activity.screen));
        // Back from the Profile tab lands on Discover; settle runs before the screen is checked.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals("discover", activity.screen);
    }

    // Job 13, offline mode
    @Test
    public void offlineStartShowsSavedContentAndSendsOtherTabsToChats() throws Exception {
        member("Ana", "Female");
        logIn("Ana");
        // The app is put offline and the stub is stopped, so the restart can only show what was
        // saved during the earlier log-in.
        online(false);
        server.stop();
        restart();
        until("saved content", () -> find("Offline · showing saved content") != null);
        // While offline, a tap on Explore is sent to messages with an explaining toast.
        tap("Explore");
        assertEquals("messages", activity.screen);
        assertEquals("Connect to load new members. Saved chats are available offline.", ShadowToast.getTextOfLatestToast());
    }

    // Job 13, offline with a saved session but no saved boot data
    @Test
    public void offlineStartWithoutSavedDataReturnsToLogin() throws Exception {
        NativeApi ana = member("Ana", "Female");
        // Only a session is written to the encrypted store, with no boot data from an earlier run,
        // so an offline launch has nothing to show and returns to login.
        new EncryptedChatStore(RuntimeEnvironment.getApplication()).execute(new JSONObject().put("user", "0").put("key", "session").put("action", "set")
                .put("value", new JSONObject().put("origin", server.origin()).put("token", ana.token).toString()));
        online(false);
        launch();
        until("login", () -> "login".equals(activity.screen));
        assertEquals("Offline", ShadowToast.getTextOfLatestToast());
    }

    /**
     * This is the preferences file where the app keeps its origin and purge flags, as the tests
     * above read and write.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("native", Context.MODE_PRIVATE);
    }

    /** From the signed-in app: Profile, its settings button, then the settings row. */
    private void openSettings(String row) {
        tap("Profile");
        tap("⚙");
        tap(row);
    }

    /** Taps Continue with Google and returns the stand-in's sign-in page that the browser is sent to. */
    private String startGoogle() {
        tap("Continue with Google");
        // A one-element array lets the lambda keep the found intent across the repeated calls from
        // until.
        Intent[] browser = new Intent[1];
        until("browser", () -> {
            // Drains the activities started so far until a VIEW intent appears. Other started
            // intents are skipped and discarded.
            for (Intent i; browser[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) if (Intent.ACTION_VIEW.equals(i.getAction())) browser[0] = i;
            return browser[0] != null;
        });
        // The browser is sent to Google's host, and the stub's page is the redirect_uri query
        // parameter of that address.
        assertEquals("accounts.google.com", browser[0].getData().getHost());
        return browser[0].getData().getQueryParameter("redirect_uri");
    }

    /** Opens the page as a browser does. */
    private static void browse(String page) throws Exception {
        // The whole response is read, so the stub serves the full request as a browser load would.
        try (InputStream in = new URL(page).openStream()) { in.readAllBytes(); }
    }

    /**
     * Ticks the first shown checkbox, which the signup tests use as the terms box.
     */
    private void agree() { views(CheckBox.class).get(0).performClick(); }

    /** Opens the birthday calendar and accepts its date (the latest allowed). */
    private void pickBirthday() {
        tap("Select your birthday");
        answer("OK");
    }

    private <T extends View> List<T> views(Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // Only views that are shown are kept, in depth-first order, so the indexes passed to views
        // count visible views only.
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
    }
}
