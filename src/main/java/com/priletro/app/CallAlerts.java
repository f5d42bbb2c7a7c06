/*
 * Notifications for calls that arrive by push while the app may not be running. fetch (push
 * "incoming_call") reads the call and, while it still rings for this member, shows the incoming
 * call with a full-screen intent and Answer and Decline; state (push "call_state") takes that
 * notification down once the call stopped ringing, and shows a missed call if it was missed.
 * Both run on the push worker and read the server through NotificationJob.request; the
 * notifications themselves are posted on the main thread through ContextTask. A call's
 * notifications are tagged with its key, with ids from 88002, which NotificationJob's cleanup
 * leaves alone.
 */
package com.priletro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Channel ids for the two kinds of call notification; each show method creates its channel again
 * before posting, and doing so for an existing channel leaves its sound and importance as they
 * were.
 */
final class CallAlerts {
    static final String INCOMING = "priletro_calls_incoming", MISSED = "priletro_calls_missed";
    /**
     * Both notifications are tagged with the call key, so cancel(context, key) clears only that
     * call's incoming notification and leaves the missed one. The two ids also serve as
     * PendingIntent request codes.
     */
    static final int INCOMING_ID = 88002, MISSED_ID = 88003;

    /**
     * Any failure, such as a failed request or a missing field, is swallowed, so a push with a
     * stale or unknown id shows nothing.
     */
    static void fetch(Context context, String callId) {
        if (callId == null) return;
        try {
            JSONObject call = NotificationJob.request(context, "/calls/" + callId, "GET", null);
            // Both conditions must hold. A call that is already answered, or an outgoing call,
            // returns here with no notification.
            if (!"ringing".equals(call.optString("state")) || !"incoming".equals(call.optString("direction"))) return;
            // With the app open, the call engine already rings it.
            NativeCalls calls = CallAction.engine.get();
            // With no engine, or with its activity not active, the notification is shown.
            if (calls != null && calls.activity.active) return;
            // The preview flag rides inside the payload, so caller() and the visibility choice can
            // read it on the main thread without another request.
            call.put("preview", preview(context));
            new Handler(Looper.getMainLooper()).post(new ContextTask(0, context, call.toString()));
        } catch (Exception ignored) {}
    }

    static void state(Context context, String callId) {
        if (callId == null) return;
        try {
            JSONObject call = NotificationJob.request(context, "/calls/" + callId, "GET", null);
            // A call that is still ringing is left alone, so the incoming notification stays up.
            if ("ringing".equals(call.optString("state"))) return;
            // Any state other than ringing takes the incoming notification down, missed or not.
            cancel(context, callId);
            // Only a missed incoming call gets a missed-call notice.
            if ("missed".equals(call.optString("state")) && "incoming".equals(call.optString("direction"))) {
                call.put("preview", preview(context));
                new Handler(Looper.getMainLooper()).post(new ContextTask(1, context, call.toString()));
            }
        } catch (Exception ignored) {}
    }

    /** The caller's name shows only while notification previews are on. */
    private static boolean preview(Context context) {
        // The result is true both when the setting is absent and when the request throws, so the
        // name is hidden only when the setting is explicitly false.
        try { return NotificationJob.request(context, "/experience/settings", "GET", null).optBoolean("notification_preview", true); }
        catch (Exception e) { return true; }
    }

    private static Intent open(Context context, String key, String action) {
        // Key and action go into the data URI, so "open" and "answer" intents differ in their data
        // even though they share the INCOMING_ID request code, and neither replaces the other.
        return new Intent(context, MainActivity.class).setData(Uri.parse("priletro://call/" + key + "/" + action))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static String caller(Context context, JSONObject call) {
        String name = call.optString("full_name");
        // For example, preview false with a non-empty full_name still gives the translated generic
        // label, as does an empty or missing name.
        return call.optBoolean("preview", true) && !name.isEmpty() ? name : NativeLanguage.translate(context, "Priletro member");
    }

    static void showIncomingCall(Context context, String payload) {
        try {
            JSONObject call = new JSONObject(payload);
            // getString throws if call_id is missing, and the catch then drops the notification.
            String key = call.getString("call_id"), name = caller(context, call);
            boolean video = "video".equals(call.optString("mode"));
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(INCOMING, NativeLanguage.translateUi(context, "Incoming calls"), NotificationManager.IMPORTANCE_HIGH);
            // The ringtone sound sits on the channel, so this notification rings with the default
            // ringtone.
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            manager.createNotificationChannel(channel);
            PendingIntent full = PendingIntent.getActivity(context, INCOMING_ID, open(context, key, "open").putExtra("call_key", key).putExtra("answer_call", false),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent answer = PendingIntent.getActivity(context, INCOMING_ID, open(context, key, "answer").putExtra("call_key", key).putExtra("answer_call", true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent decline = CallAction.intent(context, "decline", key);
            // The notification is ongoing, so it cannot be swiped away, and it is removed by
            // itself after 60000 ms (60 s).
            Notification.Builder builder = new Notification.Builder(context, INCOMING).setSmallIcon(R.drawable.ic_notification).setColor(0xffff416c)
                    .setContentTitle(name).setContentText(NativeLanguage.translate(context, video ? "Incoming video call" : "Incoming audio call"))
                    .setCategory(Notification.CATEGORY_CALL).setOngoing(true).setAutoCancel(true).setTimeoutAfter(60000)
                    .setContentIntent(full).setFullScreenIntent(full, true)
                    .setVisibility(call.optBoolean("preview", true) ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE);
            // CallStyle needs API 31. Older devices get two plain actions instead, with Decline
            // before Answer.
            if (Build.VERSION.SDK_INT >= 31) {
                Person.Builder person = call.optBoolean("preview", true) ? NotificationFactory.newPersonBuilder().setName(name)
                        : NotificationFactory.withDefaultName(NotificationFactory.newPersonBuilder());
                // forIncomingCall takes the decline intent first and the answer intent second; the
                // person is marked important.
                builder.setStyle(Notification.CallStyle.forIncomingCall(NotificationFactory.setPersonImportant(person).build(), decline, answer));
            } else {
                builder.addAction(new Notification.Action.Builder(null, NativeLanguage.translate(context, "Decline"), decline).build())
                        .addAction(new Notification.Action.Builder(null, NativeLanguage.translate(context, "Answer"), answer).build());
            }
            // The call key is the tag, so a second push for the same call updates this
            // notification instead of adding another.
            manager.notify(key, INCOMING_ID, builder.build());
        } catch (Exception ignored) {}
    }

    static void showMissedCall(Context context, String payload) {
        try {
            JSONObject call = new JSONObject(payload);
            String key = call.getString("call_id");
            // The incoming notification is cleared first, so the missed notice never sits beside a
            // ringing one for the same call.
            cancel(context, key);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(MISSED, NativeLanguage.translateUi(context, "Missed calls"), NotificationManager.IMPORTANCE_DEFAULT));
            // The "history" data URI and the call_history extra open the call history instead of
            // the call.
            PendingIntent history = PendingIntent.getActivity(context, MISSED_ID, open(context, key, "history").putExtra("call_history", true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Unlike the incoming notification, this one is neither ongoing nor timed out; it
            // stays until tapped, since it auto-cancels, or dismissed.
            manager.notify(key, MISSED_ID, new Notification.Builder(context, MISSED).setSmallIcon(R.drawable.ic_notification).setColor(0xffff416c)
                    .setContentTitle(NativeLanguage.translate(context, "Missed call")).setContentText(caller(context, call))
                    .setCategory(Notification.CATEGORY_MISSED_CALL).setAutoCancel(true).setContentIntent(history).build());
        } catch (Exception ignored) {}
    }

    static void cancel(Context context, String key) {
        // A null key is ignored. Only the incoming notification is cancelled.
        if (key != null) context.getSystemService(NotificationManager.class).cancel(key, INCOMING_ID);
    }
}
