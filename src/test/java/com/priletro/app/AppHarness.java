package com.priletro.app;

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
    // Android's HttpURLConnection sends PATCH (the app edits messages and the profile with it); the
    // JVM's, which the app gets under Robolectric, refuses any method missing from its list.
    static {
        try {
            java.lang.reflect.Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods"), field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
            unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods), new String[]{"GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"});
        } catch (ReflectiveOperationException e) { throw new ExceptionInInitializerError(e); }
    }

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
        if (!condition.getAsBoolean()) throw new AssertionError("Timed out waiting for " + what + (activity == null ? "" : "; screen " + activity.screen + " shows: " + texts()));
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

    /** The member's id on the server. */
    protected static long id(NativeApi api) throws Exception { return api.get("/me").getJSONObject("user").getLong("id"); }

    /** Makes the two members match: each likes the other through the swipe endpoint. */
    protected static void match(NativeApi a, NativeApi b) throws Exception {
        a.request("/mobile/swipe/" + id(b), "POST", new JSONObject().put("action", "like"));
        b.request("/mobile/swipe/" + id(a), "POST", new JSONObject().put("action", "like"));
    }

    /** Every text in the dialog on top (title, message, fields, buttons, list items), joined by '|'; "" without one. */
    protected String dialogTexts() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        StringBuilder out = new StringBuilder(); texts(d.getWindow().getDecorView(), out);
        if (d instanceof android.app.AlertDialog a && a.getListView() != null) for (int i = 0; i < a.getListView().getCount(); i++) out.append(a.getListView().getItemAtPosition(i)).append('|');
        return out.toString();
    }

    /** Waits for the dialog on top to show the text, then taps that button or list item. */
    protected void answer(String text) {
        until("dialog \"" + text + "\"", () -> ("|" + dialogTexts()).contains("|" + text + "|"));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = d instanceof android.app.AlertDialog a ? a.getListView() : null;
        for (int i = 0; list != null && i < list.getCount(); i++) if (text.contentEquals(String.valueOf(list.getItemAtPosition(i)))) { list.performItemClick(null, i, i); settle(); return; }
        for (int b : new int[]{android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_NEUTRAL})
            if (d instanceof android.app.AlertDialog a && a.getButton(b) != null && text.contentEquals(a.getButton(b).getText())) { a.getButton(b).performClick(); settle(); return; }
        find(d.getWindow().getDecorView(), text).performClick();
        settle();
    }

    /** Closes the app as the system does, then starts it again. */
    protected MainActivity restart() {
        controller.pause().stop().destroy();
        return launch();
    }

    /** Types into the field with the given hint in the dialog on top, else on the screen (also where a label reads the same as the hint). */
    protected void fill(String hint, String value) { field(hint).setText(value); }

    /** Waits for the shown field with the given hint (see input) and returns it. */
    protected EditText field(String hint) {
        until("field \"" + hint + "\"", () -> input(hint) != null);
        return input(hint);
    }

    /** The shown field with the given hint, in the dialog on top or else on the screen; null if none. */
    protected EditText input(String hint) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return input(d != null && d.isShowing() ? d.getWindow().getDecorView() : activity.getWindow().getDecorView(), hint);
    }

    private static EditText input(View view, String hint) {
        if (!view.isShown()) return null;
        if (view instanceof EditText e && e.getHint() != null && hint.contentEquals(e.getHint())) return e;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) { EditText found = input(group.getChildAt(i), hint); if (found != null) return found; }
        return null;
    }

    /** Leaves the member signed in on this device as the app's boot does, for work that runs without the activity. */
    protected static void signedIn(NativeApi api) throws Exception {
        SecureSessionToken.put(RuntimeEnvironment.getApplication(), api.token);
        RuntimeEnvironment.getApplication().getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE).edit()
                .putString("origin", api.origin).putString("uid", String.valueOf(id(api))).commit();
    }

    /** Waits until the latest toast reads the text. */
    protected void toasted(String text) {
        try { until("toast \"" + text + "\"", () -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())); }
        catch (AssertionError e) { throw new AssertionError("Last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ". " + e.getMessage()); }
    }

    /** The drop-down list placed under the label (the app's select()). */
    protected android.widget.Spinner spinner(String label) {
        until("list \"" + label + "\"", () -> find(label) != null);
        ViewGroup parent = (ViewGroup) find(label).getParent();
        return (android.widget.Spinner) parent.getChildAt(parent.indexOfChild(find(label)) + 1);
    }
}
