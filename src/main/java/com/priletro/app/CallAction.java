/*
 * Receives the buttons of the call notifications: "end" and "mute" from the ongoing call, and
 * "decline" from an incoming one. They go to the running call engine on its ui thread. A decline
 * with no engine holding that call is sent to the server directly, in the background.
 */
package com.priletro.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CallAction extends BroadcastReceiver {
    /** Set by the NativeCalls constructor; empty while no activity runs. */
    static WeakReference<NativeCalls> engine = new WeakReference<>(null);

    static PendingIntent intent(Context context, String action, String key) {
        return PendingIntent.getBroadcast(context, 88001, new Intent(context, CallAction.class).setAction(action)
                .setData(Uri.parse("priletro://call-action/" + action + "/" + key)).putExtra("call_key", key),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction(), key = intent.getStringExtra("call_key");
        NativeCalls calls = engine.get();
        if ("decline".equals(action)) {
            CallAlerts.cancel(context, key);
            NativeCalls.State call = calls == null ? null : calls.call;
            if (key == null || call == null || !key.equals(call.key)) {
                if (key == null) return;
                PendingResult result = goAsync();
                new Thread(() -> {
                    try { NotificationJob.request(context, "/calls/" + key + "/signals", "POST", new JSONObject().put("type", "decline")); }
                    catch (Exception ignored) {}
                    finally { result.finish(); }
                }).start();
                return;
            }
        }
        if (calls != null && action != null) calls.ui.post(new CallActionTask(0, calls, action));
    }

    static void dispatchOngoingAction(NativeCalls calls, String action) {
        NativeCalls.State call = calls.call;
        if (call == null) return;
        if (action.equals("end")) calls.end(true);
        else if (action.equals("mute")) NativeCalls.toggleMuteFromControl(calls, call);
        else if (action.equals("decline") && call.incomingOffer != null) NativeCalls.declineIncoming(calls, call);
    }
}
