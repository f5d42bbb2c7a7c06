/*
 * Turns a JSON push payload into a system notification. build reads the payload and, when preview
 * is true, may fetch recent chat messages and the sender's first gallery photo over the network,
 * keeping the decoded avatar in portraits. For message payloads it also publishes a conversation
 * shortcut and adds a Reply action. Every tap, dismiss and action button goes through action,
 * which packs the payload's id, key and actor into a broadcast to NotificationAction. With preview
 * false no network call is made and only generic text is shown.
 */
package com.priletro.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessageNotification {
    // Small LRU cache of sender avatars, keyed by actor id.
    static final Map<Long, Bitmap> portraits = new LinkedHashMap<Long, Bitmap>() {
        @Override public boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) { return size() > 24; }
    };

    public MessageNotification() {}

    /**
     * key, notification_type and id are required, since getString and getLong throw JSONException
     * when they are absent, while every other field has a default. With preview true this can
     * block on network requests.
     */
    public static Notification build(Context context, JSONObject payload, String channel, boolean preview, String account, boolean alertOnce) throws JSONException {
        String key = payload.getString("key");
        String type = payload.getString("notification_type");
        // Without preview both the title and the body are generic, so the sender name and message
        // text never reach the notification.
        String actor = preview ? payload.optString("actor_name", "Priletro") : "Priletro";
        String body = preview
            ? payload.optString("message", NativeLanguage.translate(context, "New activity"))
            : type.equals("message") ? NativeLanguage.translate(context, "New message") : NativeLanguage.translate(context, "New activity");
        long actorId = payload.optLong("actor_id");
        long id = payload.getLong("id");
        // Each notification key gives a distinct data URI, so PendingIntents that share request
        // code 0 stay separate per key. FLAG_UPDATE_CURRENT refreshes the extras when the same key
        // is posted again.
        Intent open = new Intent(context, MainActivity.class).setData(Uri.parse("priletro://notification/" + key)).putExtra("notification_type", type).putExtra("actor_id", actorId).putExtra("actor_name", actor).putExtra("notification_id", id).putExtra("notification_key", key).putExtra("uid", account).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // GROUP_ALERT_CHILDREN lets only the individual notifications in the group alert, not a
        // summary. unread_count defaults to 1 when missing.
        Notification.Builder builder = new Notification.Builder(context, channel).setSmallIcon(R.drawable.ic_notification).setColor(0xffff416c).setContentTitle(actor).setContentText(body).setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setDeleteIntent(action(context, payload, account, "dismiss", false)).setAutoCancel(true).setVisibility(preview ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE).setCategory(type.equals("message") ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_SOCIAL).setNumber(payload.optInt("unread_count", 1)).setGroup("priletro_activity").setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN).setOnlyAlertOnce(alertOnce);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setAllowSystemGeneratedContextualActions(false);
        if (type.equals("message")) {
            Notification.MessagingStyle style = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? new Notification.MessagingStyle(new Person.Builder().setName(NativeLanguage.translate(context, "You")).setKey("self:" + account).build()).setGroupConversation(false)
                : new Notification.MessagingStyle(NativeLanguage.translate(context, "You"));
            // Without preview, messages and avatar stay null, which skips both fetches and leaves
            // only the fallback message added below.
            JSONArray messages = preview ? payload.optJSONArray("messages") : null;
            Bitmap avatar = preview ? portraits.get(actorId) : null;
            if (preview) {
                if (messages == null) {
                    try {
                        // Falls back to the five most recent chat messages. Any failure leaves
                        // messages null and is ignored.
                        messages = NotificationJob.request(context, "/chat/" + actorId + "/messages?limit=5", "GET", null).optJSONArray("messages");
                    } catch (Exception ignored) {
                    }
                }
                if (avatar == null) {
                    // Uses its own NativeApi, built from the stored origin and the secure session
                    // token, instead of any shared client; its executor is shut down however the
                    // fetch ends.
                    String origin = context.getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE).getString("origin", "");
                    NativeApi api = new NativeApi(origin);
                    try {
                        api.token = SecureSessionToken.get(context);
                        JSONArray photos = api.get("/gallery/" + actorId).optJSONArray("photos");
                        if (photos != null && photos.length() > 0) {
                            Object value = photos.get(0);
                            // The first gallery entry may be an object with an id or a bare
                            // number. The 96-pixel-wide image is cached only if it decodes to a
                            // bitmap.
                            long photo = value instanceof JSONObject ? ((JSONObject) value).optLong("id") : ((Number) value).longValue();
                            byte[] encoded = api.bytes("/gallery/photo/" + photo + "?width=96", "GET", null);
                            avatar = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
                            if (avatar != null) portraits.put(actorId, avatar);
                        }
                    } catch (Exception ignored) {
                    } finally { api.work.shutdown(); }
                }
            }
            int added = 0;
            for (int index = 0; messages != null && index < messages.length(); index++) {
                JSONObject item = messages.getJSONObject(index);
                // Only unread, non-deleted messages from the sender are shown.
                if (item.optLong("sender_id") != actorId || !item.isNull("deleted_at") || !item.isNull("read_at")) continue;
                // created_at is parsed as an ISO offset timestamp. A missing or unparsable value
                // keeps the current time.
                long time = java.lang.System.currentTimeMillis();
                try { time = OffsetDateTime.parse(item.optString("created_at")).toInstant().toEpochMilli(); } catch (Exception ignored) {}
                String message = item.optString("message");
                // Person-based messages need API 28 or later, so older versions get a plain sender
                // name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Person.Builder person = new Person.Builder().setName(actor).setKey("member:" + actorId);
                    if (avatar != null) person.setIcon(Icon.createWithBitmap(avatar));
                    style.addMessage(new Notification.MessagingStyle.Message(message, time, person.build()));
                } else {
                    style.addMessage(message, time, actor);
                }
                added++;
            }
            // If nothing passed the filter (no preview, a failed fetch, or every message already
            // read), the body becomes a single message, so the style is never empty.
            if (added == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Person.Builder person = new Person.Builder().setName(actor).setKey("member:" + actorId);
                    if (avatar != null) person.setIcon(Icon.createWithBitmap(avatar));
                    style.addMessage(new Notification.MessagingStyle.Message(body, java.lang.System.currentTimeMillis(), person.build()));
                } else {
                    style.addMessage(body, java.lang.System.currentTimeMillis(), actor);
                }
            }
            builder.setStyle(style);
            if (avatar != null) builder.setLargeIcon(avatar);
            // On the lock screen this copy shows the sender with empty text under preview, and
            // otherwise a generic title with "New message".
            Notification publicVersion = new Notification.Builder(context, channel).setSmallIcon(R.drawable.ic_notification).setColor(0xffff416c).setContentTitle(preview ? actor : "Priletro").setContentText(preview ? "" : NativeLanguage.translate(context, "New message")).setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PUBLIC).build();
            // Overrides the visibility set earlier, so message notifications are always private
            // and show publicVersion while locked, even with preview.
            builder.setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicVersion);
            if (preview && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // One shortcut per account and sender. The same id serves as the shortcut id
                    // and the LocusId, which ties the notification to that conversation.
                    String shortcut = "chat:" + account + ":" + actorId;
                    ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
                    ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, shortcut).setShortLabel(actor).setLongLived(true).setIntent(new Intent(open).setAction(Intent.ACTION_VIEW));
                    Person.Builder person = new Person.Builder().setName(actor).setKey("member:" + actorId);
                    if (avatar != null) {
                        Icon icon = Icon.createWithBitmap(avatar);
                        shortcutBuilder.setIcon(icon);
                        person.setIcon(icon);
                    } else {
                        shortcutBuilder.setIcon(Icon.createWithResource(context, R.drawable.ic_priletro));
                    }
                    shortcutBuilder.setPersons(new Person[] { person.build() });
                    List<ShortcutInfo> current = shortcuts.getDynamicShortcuts();
                    int shortcutLimit = Math.min(4, shortcuts.getMaxShortcutCountPerActivity());
                    // Make room for the new conversation shortcut.
                    while (current.size() >= shortcutLimit && !current.isEmpty()) {
                        ShortcutInfo removed = current.remove(0);
                        if (!removed.getId().equals(shortcut)) shortcuts.removeDynamicShortcuts(Collections.singletonList(removed.getId()));
                    }
                    shortcuts.addDynamicShortcuts(Collections.singletonList(shortcutBuilder.build()));
                    builder.setShortcutId(shortcut);
                    builder.setLocusId(new LocusId(shortcut));
                } catch (Exception ignored) {}
            }
            // The reply PendingIntent must be mutable so the system can attach the typed text
            // under the RemoteInput key "reply".
            builder.addAction(new Notification.Action.Builder(null, NativeLanguage.translate(context, "Reply"), action(context, payload, account, "reply", true)).addRemoteInput(new RemoteInput.Builder("reply").setLabel(NativeLanguage.translate(context, "Reply")).build()).setAllowGeneratedReplies(false).build());
        } else {
            // Non-message payloads get expandable body text and no fetches, shortcut or Reply
            // action.
            builder.setStyle(new Notification.BigTextStyle().bigText(body));
        }
        builder.addAction(new Notification.Action.Builder(null, NativeLanguage.translate(context, "Mark as read"), action(context, payload, account, "read", false)).build());
        builder.addAction(new Notification.Action.Builder(null, NativeLanguage.translate(context, "Mute"), action(context, payload, account, "mute", false)).build());
        return builder.build();
    }

    public static PendingIntent action(Context context, JSONObject payload, String account, String type, boolean mutable) {
        // The action name and data URI both combine type and key, so each action of each
        // notification gets its own PendingIntent despite request code 0.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationAction.class).setAction(type).setData(Uri.parse("priletro://" + type + "/" + payload.optString("key"))).putExtra("id", payload.optLong("id")).putExtra("uid", account).putExtra("key", payload.optString("key")).putExtra("actor_id", payload.optLong("actor_id")), (mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE) | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
