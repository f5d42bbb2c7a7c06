/*
 * Removes local data after an account is deleted or a chat peer departs, covering encrypted chat
 * records, encrypted media, notification state, push settings and launcher shortcuts. Both entry
 * points first require the stored owner uid to match the id they were given, and otherwise do
 * nothing. Notice and progress markers go to the "native" preferences with commit, so they reach
 * disk before any wiping starts. Each step swallows its own exceptions, so one failing step does
 * not stop the rest.
 */
package com.priletro.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountDataPurge {
    private AccountDataPurge() {}

    /**
     * A missing or non-numeric uid makes parseLong throw, and the result is then 0, which both
     * callers treat as no owner.
     */
    private static long ownerId(Context context) {
        String value = context.getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE)
                .getString("uid", "");
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Builds a store command removing one key for a user, e.g. user 42 and key "chat_7" give
     * {user:"42", key:"chat_7", action:"remove"}.
     */
    private static JSONObject remove(long userId, String key) throws JSONException {
        return new JSONObject().put("user", String.valueOf(userId)).put("key", key).put("action", "remove");
    }

    private static JSONObject request(long userId, String action) throws JSONException {
        return new JSONObject().put("user", String.valueOf(userId)).put("action", action);
    }

    public static void wipeDeletedAccount(Context context, long deletedId) {
        if (deletedId <= 0L) return;
        Context app = context.getApplicationContext();
        long owner = ownerId(app);
        if (owner <= 0L || owner != deletedId) return;
        SharedPreferences prefs = app.getSharedPreferences("native", Context.MODE_PRIVATE);
        // The pending flag is committed synchronously before any data is touched, so a process
        // death mid-wipe leaves it set. It is cleared at the end only if the encrypted wipe
        // succeeded, and the notice owner is never removed here.
        prefs.edit().putBoolean("deleted_account_purge_pending", true)
                .putLong("deleted_account_purge_owner", owner)
                .putLong("deleted_account_notice_owner", owner).commit();
        boolean encryptedDone = true;
        try {
            EncryptedChatStore store = new EncryptedChatStore(app);
            EncryptedMediaStore media = new EncryptedMediaStore(app, store);
            synchronized (store) {
                // Clears the records under user 0 and under the owner, then the owner's media, all
                // while holding this store instance's lock.
                store.execute(request(0L, "clear"));
                store.execute(request(owner, "clear"));
                media.clear(owner);
            }
        } catch (Exception exception) { encryptedDone = false; }
        NotificationJob.clear(app);
        app.getSharedPreferences("priletro_push", Context.MODE_PRIVATE).edit().clear().commit();
        // Delete the push token on a network thread when one exists.
        try {
            FirebaseMessaging.getInstance().deleteToken();
        } catch (Exception ignored) {}
        if (encryptedDone)
            prefs.edit().remove("deleted_account_purge_pending")
                    .remove("deleted_account_purge_owner").commit();
    }

    public static void wipeDepartedPeer(Context context, long ownerUserId, long departedUserId) {
        if (ownerUserId <= 0L || departedUserId <= 0L) return;
        Context app = context.getApplicationContext();
        long owner = ownerId(app);
        // Skips unless the stored owner is the given owner and not the departed user; for owner 42
        // and departed 7, the keys chat_7, draft_7 and gallery_7 are removed next.
        if (owner <= 0L || owner != ownerUserId || owner == departedUserId) return;
        app.getSharedPreferences("native", Context.MODE_PRIVATE).edit()
                .putLong("departed_peer_notice_owner", owner)
                .putLong("departed_peer_notice_id", departedUserId).commit();
        try {
            EncryptedChatStore store = new EncryptedChatStore(app);
            EncryptedMediaStore media = new EncryptedMediaStore(app, store);
            synchronized (store) {
                store.execute(remove(owner, "chat_" + departedUserId));
                store.execute(remove(owner, "draft_" + departedUserId));
                store.execute(remove(owner, "gallery_" + departedUserId));
                // The whole conversations entry is removed, not only the departed peer's part, and
                // all of the owner's media is cleared too.
                store.execute(remove(owner, "conversations"));
                media.clear(owner);
            }
        } catch (Exception ignored) {}
        MessageNotification.portraits.remove(departedUserId);
        try {
            android.content.pm.ShortcutManager shortcuts =
                    app.getSystemService(android.content.pm.ShortcutManager.class);
            // Shortcut ids take the form chat:<owner>:<peer>, e.g. chat:42:7.
            shortcuts.removeDynamicShortcuts(java.util.Collections.singletonList(
                    "chat:" + owner + ":" + departedUserId));
        } catch (Exception ignored) {}
        try {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        } catch (Exception ignored) {}
        NotificationJob.refresh(app);
    }
}
