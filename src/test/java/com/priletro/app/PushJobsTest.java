/*
 * Exercises PushService the way FCM calls it: onNewToken for a fresh token, and onMessageReceived
 * for the data messages that deliver builds. Each test then checks the effects on the stub
 * server's state, the app's preferences and stores, the screen, and the notifications posted. user
 * reads a member from the shared server state under its lock, and stored asks EncryptedChatStore
 * for a saved value.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.priletro.stub.State;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Push: FCM hands PushService a token or a data message, as it does on a device. */
public class PushJobsTest extends AppHarness {
    private final Context context = RuntimeEnvironment.getApplication();

    private State.User user(String name) { synchronized (server.state) { return server.state.byEmail(name.toLowerCase() + "@example.com"); } }

    /**
     * Takes keys and values in turn; an odd count reads past the end of the array and throws.
     */
    private static void deliver(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("priletro@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // Each call sets up a new service instance and runs the handler on the test thread.
        Robolectric.setupService(PushService.class).onMessageReceived(message.build());
    }

    private JSONObject stored(long user, String key) throws Exception {
        // Builds a get request for the given user and key; the tests read the session stored under
        // user 0.
        return new EncryptedChatStore(context).execute(new JSONObject().put("user", String.valueOf(user)).put("key", key).put("action", "get"));
    }

    @Test
    public void newTokenIsRegisteredAndLogOutUnregistersIt() throws Exception {
        member("Ana", "Female");
        logIn("Ana");
        Robolectric.setupService(PushService.class).onNewToken("fcm-token-1");
        // The token reaches the server in the background, so the check waits for it.
        until("token registered", () -> user("Ana").pushTokens.contains("fcm-token-1"));
        tap("Profile");
        tap("Settings");
        tap("Log out");
        until("token unregistered", () -> user("Ana").pushTokens.isEmpty());
        // Logging out must also drop the token from the push preferences.
        assertFalse(context.getSharedPreferences("priletro_push", Context.MODE_PRIVATE).contains("token"));
    }

    @Test
    public void accountDeletedWipesThatAccountOnlyAndShowsLogin() throws Exception {
        member("Ana", "Female");
        member("Ben", "Male");
        logIn("Ana");
        long ana = user("Ana").id;
        // A message for the signed-in member comes first; the deletion notice for Ben must then
        // leave Ana's uid, session token and stored session untouched.
        deliver("event", "something_new", "user_id", String.valueOf(ana));
        deliver("event", "account_deleted", "user_id", String.valueOf(user("Ben").id));
        assertEquals(String.valueOf(ana), context.getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE).getString("uid", ""));
        assertFalse(SecureSessionToken.get(context).isEmpty());
        assertFalse(stored(0, "session").isNull("value"));
        // The deletion notice addressed to Ana clears her session token and stored session and
        // returns the app to login.
        deliver("event", "account_deleted", "user_id", String.valueOf(ana));
        assertEquals("", SecureSessionToken.get(context));
        assertTrue(stored(0, "session").isNull("value"));
        until("login", () -> "login".equals(activity.screen));
        assertEquals("This deleted account's local data was removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSyncPostsTheFeed() throws Exception {
        NativeApi ben = member("Ben", "Male"), ana = member("Ana", "Female");
        signedIn(ana);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Ben likes Ana on the server; the sync message must make the app post exactly that one
        // notice, tagged with its kind and Ben's id.
        ben.request("/mobile/swipe/" + id(ana), "POST", new JSONObject().put("action", "like"));
        deliver("event", "notification_sync");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals("priletro:like:" + id(ben), manager.getActiveNotifications()[0].getTag());
    }

    @Test
    public void incomingCallRingsAndCallStateTurnsItMissed() throws Exception {
        NativeApi ben = member("Ben", "Male"), ana = member("Ana", "Female");
        signedIn(ana);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String call = ben.request("/calls", "POST", new JSONObject().put("peer_id", id(ana))).getString("call_id");
        deliver("event", "incoming_call", "call_id", call);
        settle();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The incoming and missed notifications both use the call id as tag and differ only by
        // notification id.
        assertNotNull(shadowOf(manager).getNotification(call, CallAlerts.INCOMING_ID));
        // After Ben hangs up, a call_state message must replace the ringing notification with a
        // missed one.
        ben.request("/calls/" + call + "/signals", "POST", new JSONObject().put("type", "hangup"));
        deliver("event", "call_state", "call_id", call);
        settle();
        assertNull(shadowOf(manager).getNotification(call, CallAlerts.INCOMING_ID));
        assertNotNull(shadowOf(manager).getNotification(call, CallAlerts.MISSED_ID));
    }
}
