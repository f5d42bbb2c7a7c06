/*
 * Handles buttons pressed on posted notifications and acts only when the intent's uid extra
 * matches the stored uid. Dismiss and mute are handled at once on the calling thread. Other
 * actions, read and reply among them, finish on a background thread that goAsync keeps alive and
 * that ends with a fresh poll.
 */
package com.priletro.app;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONObject;

public class NotificationAction extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", "");
        // The stored uid is empty after NotificationJob.clear wipes the preferences, so every
        // action is rejected until it is set again.
        if (uid.isEmpty() || !uid.equals(intent.getStringExtra("uid"))) return;
        String key = intent.getStringExtra("key");
        String action = intent.getAction();
        if (key == null) return;
        long id = intent.getLongExtra("id", 0), actor = intent.getLongExtra("actor_id", 0);
        if ("dismiss".equals(action)) { NotificationJob.suppress(context, key, id, false); return; }
        if ("mute".equals(action)) {
            // A mute lasts 8 * 3600000 = 28,800,000 ms past now; poll skips the key for as long as
            // that time is still in the future.
            preferences.edit().putLong("mute:" + key, System.currentTimeMillis() + 8 * 3600000L).apply();
            NotificationJob.suppress(context, key, id, false); NotificationJob.refresh(context); return;
        }
        // Read also marks the key as pending and then falls through, so poll sends the read
        // request and refreshes the list.
        if ("read".equals(action)) NotificationJob.suppress(context, key, id, true);
        // goAsync keeps the broadcast alive after onReceive returns; the finally block finishes it
        // on every path, including the early returns.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                // The uid is checked again because the account may change before the thread runs.
                if (!uid.equals(preferences.getString("uid", ""))) return;
                if ("reply".equals(action)) {
                    Bundle reply = RemoteInput.getResultsFromIntent(intent);
                    CharSequence text = reply == null ? null : reply.getCharSequence("reply");
                    if (text == null || text.toString().trim().isEmpty()) return;
                    NotificationJob.request(context, "/experience/chat/" + actor + "/messages", "POST", new JSONObject()
                            .put("message", text.toString().trim()).put("client_id", "notification_" + UUID.randomUUID()));
                    // The notification is suppressed only if the same account is still signed in
                    // after the send.
                    if (uid.equals(preferences.getString("uid", ""))) NotificationJob.suppress(context, key, id, true);
                }
                NotificationJob.poll(context);
            } catch (Exception ignored) {
            } finally { result.finish(); }
        }).start();
    }
}
