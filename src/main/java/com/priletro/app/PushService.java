/*
 * Keeps this device's push token registered with the server and routes incoming data messages.
 * connect fetches the current token and onNewToken receives replacements; both save it in a
 * private preferences file, then register it on a new thread, which also triggers a notification
 * poll. disconnect reads the saved token to unregister it, then deletes the token and wipes the
 * file. Incoming messages are dispatched by their event field.
 */
package com.priletro.app;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {
  /**
   * Registration is best effort: any failure while building the body or in either call is
   * swallowed, and the poll runs only if the request returned without throwing.
   */
  static void registerDevice(Context context, String token) {
    try {
      JSONObject body = new JSONObject().put("token", token);
      NotificationJob.request(context, "/experience/push-device", "POST", body);
      NotificationJob.poll(context);
    } catch (Exception ignored) {
    }
  }

  static void unregisterDevice(Context context, String token) {
    try {
      JSONObject body = new JSONObject().put("token", token);
      NotificationJob.request(context, "/experience/push-device", "DELETE", body);
    } catch (Exception ignored) {
    }
  }

  @Override public void onNewToken(String token) {
    getSharedPreferences("priletro_push", MODE_PRIVATE).edit().putString("token", token).apply();
    register(this, token);
  }

  public static void connect(Context context) {
    // The application context is captured so the success listener, which may fire later, keeps no
    // reference to a short-lived caller.
    Context application = context.getApplicationContext();
    FirebaseMessaging.getInstance().getToken()
      .addOnSuccessListener(token -> storeTokenAndRegister(application, token));
  }

  static void storeTokenAndRegister(Context context, String token) {
    context.getSharedPreferences("priletro_push", MODE_PRIVATE).edit()
      .putString("token", token).apply();
    register(context, token);
  }

  public static void disconnect(Context context) {
    // The token is read before the preferences are cleared below, and the thread captures this
    // copy, so the later clear cannot empty it. An empty value means nothing was saved, and no
    // unregister is sent.
    String token = context.getSharedPreferences("priletro_push", MODE_PRIVATE).getString("token", "");
    if (!token.isEmpty()) {
      new Thread(() -> unregisterDevice(context, token)).start();
    }
    FirebaseMessaging.getInstance().deleteToken();
    context.getSharedPreferences("priletro_push", MODE_PRIVATE).edit().clear().apply();
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    // Every branch compares the same event string, so at most one matches, and unknown or missing
    // events do nothing.
    String event = message.getData().get("event");
    if ("account_deleted".equals(event)) {
      AccountDataPurge.wipeDeletedAccount(this, number(message.getData().get("user_id")));
    }
    if ("peer_account_deleted".equals(event)) {
      AccountDataPurge.wipeDepartedPeer(
        this, number(message.getData().get("user_id")), number(message.getData().get("peer_id")));
    }
    if ("call_state".equals(event)) CallAlerts.state(this, message.getData().get("call_id"));
    if ("incoming_call".equals(event)) CallAlerts.fetch(this, message.getData().get("call_id"));
    if ("notification_sync".equals(event)) NotificationJob.poll(this);
  }

  private static long number(String value) {
    // A missing or non-numeric id, including null, yields 0 instead of an exception.
    try { return Long.parseLong(value); } catch (Exception error) { return 0L; }
  }

  private static void register(Context context, String token) {
    new Thread(() -> registerDevice(context, token)).start();
  }
}
