/*
 * Foreground service for the length of a call, so audio and video keep running while the app is
 * in the background. NativeCalls starts it when a call is placed or answered, updates its
 * notification (88001) through update and stops it when the call ends. The notification opens the
 * call again and offers Mute and End through CallAction.
 */
package com.priletro.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.firebase.messaging.Api29Impl;

public class CallService extends Service {
    static final String CHANNEL = "priletro_calls_ongoing";
    static volatile boolean running;

    static Intent intent(Context context, NativeCalls.State state) {
        return new Intent(context, CallService.class).putExtra("name", state.peerName).putExtra("video", state.video)
                .putExtra("muted", state.muted).putExtra("connected_at", state.connectedAt);
    }

    static void start(Context context, NativeCalls.State state) {
        try {
            context.startForegroundService(intent(context, state));
        } catch (RuntimeException e) {
            // Not allowed from the background: the call goes on without the service.
        }
    }

    static void update(Context context, NativeCalls.State state) {
        if (running) context.getSystemService(NotificationManager.class).notify(88001, build(context, intent(context, state)));
    }

    static void stop(Context context) { context.stopService(new Intent(context, CallService.class)); }

    static Notification build(Context context, Intent data) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, NativeLanguage.translateUi(context, "Ongoing calls"), NotificationManager.IMPORTANCE_LOW));
        boolean video = data.getBooleanExtra("video", false), muted = data.getBooleanExtra("muted", false);
        String name = data.getStringExtra("name");
        Intent open = new Intent(context, MainActivity.class).putExtra("ongoing_call_open", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification).setColor(0xffff416c)
                .setContentTitle(name == null || name.isEmpty() ? NativeLanguage.translate(context, "Priletro call") : name)
                .setContentText(NativeLanguage.translate(context, video ? "Video call" : "Audio call") + (muted ? " · " + NativeLanguage.translate(context, "Muted") : ""))
                .setOngoing(true).setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(PendingIntent.getActivity(context, 88001, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(null, NativeLanguage.translate(context, muted ? "Unmute" : "Mute"), CallAction.intent(context, "mute", "")).build())
                .addAction(new Notification.Action.Builder(null, NativeLanguage.translate(context, "End"), CallAction.intent(context, "end", "")).build());
        long connectedAt = data.getLongExtra("connected_at", 0);
        // The chronometer counts from the moment the call connected.
        if (connectedAt > 0) builder.setUsesChronometer(true).setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - connectedAt));
        return builder.build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        Notification notification = build(this, intent);
        running = true;
        int types = 0;
        if (Build.VERSION.SDK_INT >= 29) {
            if (checkSelfPermission(Manifest.permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
            if (Build.VERSION.SDK_INT >= 30) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | (intent.getBooleanExtra("video", false) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0);
            // Only the types the manifest declares for this service may be asked for.
            try { types &= getPackageManager().getServiceInfo(new ComponentName(this, CallService.class), 0).getForegroundServiceType(); }
            catch (PackageManager.NameNotFoundException e) { types = 0; }
        }
        try {
            if (types != 0) Api29Impl.startForeground(this, notification, types); else startForeground(88001, notification);
        } catch (RuntimeException e) {
            // Refused, for example while a type's permission is missing: the call goes on without the service.
            running = false;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
