package com.priletro.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.priletro.stub.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Runs MainActivity under Robolectric against the stub backend, which the app's origin setting
 * points at, and drives its views the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        AndroidKeyStoreStandIn.install();
        online(true);
        // On a device FirebaseInitProvider does this before the app starts.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        server = new StubServer().start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("native", Context.MODE_PRIVATE).edit().putString("origin", server.origin()).commit();
    }

    @After
    public void stopServer() throws Exception {
        if (controller != null) try { controller.pause().stop().destroy(); } catch (RuntimeException ignored) {}
        server.stop();
    }

    /** Gives the device an internet connection, or takes it away. */
    protected static void online(boolean internet) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Starts the app as the launcher does and lets its first requests finish. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Lets background requests finish and their results reach the screen. */
    protected void settle() {
        for (int i = 0; i < 12; i++) {
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits until the condition holds, up to ten seconds of real time. */
    protected void until(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) settle();
        if (!condition.getAsBoolean()) throw new AssertionError("Timed out waiting for " + what + "; screen " + activity.screen + " shows: " + texts());
    }

    /** The shown view whose text (or an EditText's hint) equals the given one, or null. */
    protected TextView find(String text) { return find(activity.getWindow().getDecorView(), text); }

    private static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView t && (text.contentEquals(t.getText()) || (view instanceof EditText && t.getHint() != null && text.contentEquals(t.getHint())))) return t;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) { TextView found = find(group.getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    /** Every text shown, in screen order, joined by '|'. */
    protected String texts() { StringBuilder out = new StringBuilder(); texts(activity.getWindow().getDecorView(), out); return out.toString(); }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView t && t.getText().length() > 0) out.append(t.getText()).append('|');
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
    }

    /** Waits for a view showing the text, then taps it (or the nearest clickable parent). */
    protected void tap(String text) {
        until("\"" + text + "\"", () -> find(text) != null);
        View view = find(text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        settle();
    }

    /** Types into the field with the given hint. */
    protected void type(String hint, String value) {
        until("field \"" + hint + "\"", () -> find(hint) instanceof EditText);
        EditText field = (EditText) find(hint);
        field.setText(value);
    }

    /** A member created on the server as the app's sign-up does, signed in through NativeApi. */
    protected NativeApi member(String name, String gender) throws Exception {
        NativeApi api = new NativeApi(server.origin());
        String email = name.toLowerCase() + "@example.com";
        api.request("/register", "POST", new JSONObject().put("full_name", name).put("email", email).put("password", "secret-" + name)
                .put("terms_accepted", true).put("terms_version", MainActivity.LEGAL_VERSION).put("privacy_version", MainActivity.LEGAL_VERSION)
                .put("phone_number", "+33600000000").put("date_of_birth", "1995-04-12").put("country_code", "FR").put("city", "Lyon")
                .put("gender", gender).put("marital_status", "Unmarried"));
        api.token = api.request("/login", "POST", new JSONObject().put("email", email).put("password", "secret-" + name)).getString("access_token");
        assertNotNull(api.token);
        return api;
    }

    /** Launches the app and logs in as the member through the login screen; ends on Discover. */
    protected MainActivity logIn(String name) {
        launch();
        type("you@example.com", name.toLowerCase() + "@example.com");
        type("Enter your password", "secret-" + name);
        tap("Log in");
        until("Discover", () -> "discover".equals(activity.screen));
        return activity;
    }
}
