/*
 * Mirrors a server notification feed into system notifications, one tagged notification per group
 * plus a grouped summary when more than one group is shown. A shared preferences file holds the
 * state that poll, suppress and NotificationAction share: per-key dismiss watermarks, mute
 * deadlines, seen ids, render keys and pending read markers. request adds the session token to
 * every call and wipes all state through clear when the server answers 401. poll runs from the
 * periodic job, from refresh and from NotificationAction, and only one run is allowed at a time.
 */
package com.priletro.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationJob extends JobService {
    public static final int JOB_ID = 8012;
    /**
     * Taken by compareAndSet at the start of poll; a call made while another poll is running
     * returns at once rather than waiting.
     */
    private static final AtomicBoolean polling = new AtomicBoolean();
    /**
     * Both are volatile so values written on other threads are seen by poll threads, which read
     * them to hide messages from the peer of the open chat.
     */
    public static volatile boolean foreground;
    public static volatile long activeChatPeer;

    @Override public boolean onStartJob(JobParameters parameters) {
        // poll blocks on the network, so it runs off the main thread; returning true keeps the job
        // open until jobFinished, which asks for no reschedule.
        new Thread(new MultiTargetRunnable(this, parameters, 7)).start();
        return true;
    }
    /**
     * Returning true asks the scheduler to run the job again; the running thread is not
     * interrupted.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return true; }

    /**
     * Signs out notification state fully: cached portraits, the token, dynamic shortcuts, all
     * preferences, the periodic job and every posted notification.
     */
    public static void clear(Context context) {
        MessageNotification.portraits.clear();
        SecureSessionToken.clear(context);
        try { context.getSystemService(ShortcutManager.class).removeAllDynamicShortcuts(); } catch (Exception ignored) {}
        context.getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE).edit().clear().apply();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void poll(Context context) {
        if (!polling.compareAndSet(false, true)) return;
        try {
            SharedPreferences p = context.getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE);
            String session = SecureSessionToken.get(context), uid = p.getString("uid", "");
            if (session.isEmpty()) return;
            // Pending read markers are retried before fetching. Each marker is removed only after
            // its request succeeds under an unchanged session and while it still holds that id, so
            // a failed one, or a newer one written meanwhile, stays and is tried on the next poll.
            for (String key : p.getAll().keySet()) if (key.startsWith("pending:")) {
                long id = p.getLong(key, 0);
                try { request(context, "/experience/notification-group/" + id + "/read", "POST", new JSONObject());
                    if (session.equals(SecureSessionToken.get(context)) && p.getLong(key, 0) == id) p.edit().remove(key).apply(); } catch (Exception ignored) {}
            }
            JSONObject body = request(context, "/experience/notification-feed?after=0", "GET", null);
            // A feed fetched under a session that was replaced during the request is dropped.
            if (!session.equals(SecureSessionToken.get(context))) return;
            JSONObject settings = body.getJSONObject("settings"); JSONArray groups = body.optJSONArray("groups");
            if (groups == null) return;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            HashSet<String> active = new HashSet<>(), existing = new HashSet<>();
            for (StatusBarNotification item : manager.getActiveNotifications()) if (item.getTag() != null) existing.add(item.getTag());
            // Without the permission on API 33 and above, poll returns before anything is posted,
            // cancelled or summarised.
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
            // In quiet mode the channel is silent and only notifications already shown are refreshed.
            boolean quiet = body.optBoolean("quiet");
            boolean preview = settings.optBoolean("notification_preview", true), enabled = settings.optBoolean("notifications", true);
            boolean sound = settings.optBoolean("notification_sound", true) && !quiet;
            boolean vibration = settings.optBoolean("notification_vibration", true) && !quiet;
            // The id encodes both switches, so sound on with vibration off gives
            // "priletro_activity_sn". Each combination needs its own channel because a created
            // channel keeps its first sound and vibration settings.
            String channel = "priletro_activity_" + (sound ? "s" : "q") + (vibration ? "v" : "n");
            NotificationChannel activityChannel = new NotificationChannel(channel, NativeLanguage.translateUi(context, "Priletro messages and activity"), NotificationManager.IMPORTANCE_DEFAULT);
            activityChannel.enableVibration(vibration);
            if (!sound) activityChannel.setSound(null, null);
            manager.createNotificationChannel(activityChannel);
            Notification.InboxStyle summary = new Notification.InboxStyle(), hiddenSummary = new Notification.InboxStyle();
            int posted = 0, unread = 0;
            // When notifications are disabled the loop posts nothing, so the cleanup below cancels
            // every tagged notification and the summary is cancelled.
            for (int i = 0; enabled && i < groups.length(); i++) {
                JSONObject item = groups.getJSONObject(i); String key = item.getString("key"), tag = "priletro:" + key, type = item.getString("notification_type");
                long id = item.getLong("id");
                // The dismiss value works as a watermark: with dismiss:k at 40, group id 40 is
                // skipped and id 41 is shown.
                if (id <= p.getLong("dismiss:" + key, 0) || p.getLong("mute:" + key, 0) > System.currentTimeMillis()) continue;
                // The watermark is raised to this id, so the message stays hidden after the user
                // leaves the chat.
                if (foreground && "message".equals(type) && activeChatPeer > 0 && item.optLong("actor_id") == activeChatPeer) { p.edit().putLong("dismiss:" + key, Math.max(id, p.getLong("dismiss:" + key, 0))).apply(); continue; }
                if (quiet && !existing.contains(tag)) continue;
                // Tags are recorded before the render check, so unchanged notifications still
                // count as live for the cleanup loop and the summary.
                active.add(tag); int count = item.optInt("unread_count", 1); unread += count; posted++;
                String name = preview ? item.optString("actor_name", "Priletro") : "Priletro", text = item.optString("message", "New activity");
                summary.addLine(name + ": " + text);
                String hidden = preview ? name : (type.equals("message") ? NativeLanguage.translate(context, "New message") : NativeLanguage.translate(context, "New activity"));
                hiddenSummary.addLine(hidden);
                // The key covers every input that changes what is shown. A notification still on
                // screen with an identical key is not reposted, which avoids alerting again for
                // the same content.
                String renderKey = "preview-v2:" + id + ":" + count + ":" + preview + ":" + text + ":" + channel;
                if (existing.contains(tag) && renderKey.equals(p.getString("posted:" + key, ""))) continue;
                // A group counts as seen in quiet mode or when its id is no newer than the last
                // one posted for the key.
                boolean seen = quiet || id <= p.getLong("seen:" + key, 0);
                Notification notification = MessageNotification.build(context, item, channel, preview, uid, seen);
                // The session is checked again just before notify, so nothing is posted for an
                // account that signed out while the notification was being built.
                if (!session.equals(SecureSessionToken.get(context))) return;
                manager.notify(tag, 1, notification);
                // Seen and render state are stored only after notify, so a run that fails before
                // this point builds the notification again next time.
                p.edit().putLong("seen:" + key, id).putString("posted:" + key, renderKey).apply();
            }
            // Cancel tagged notifications no longer in the feed and untagged ones with ids below 88000.
            for (StatusBarNotification item : manager.getActiveNotifications()) {
                if (item.getTag() != null && item.getTag().startsWith("priletro:") && !active.contains(item.getTag()))
                    manager.cancel(item.getTag(), item.getId());
                else if (item.getTag() == null && item.getId() != 0 && item.getId() < 88000)
                    manager.cancel(item.getId());
            }
            // The summary appears only when more than one group was posted in this run; otherwise
            // any earlier summary with id 0 is removed.
            if (posted > 1) {
                Intent open = new Intent(context, MainActivity.class).putExtra("notification_summary", true).setData(Uri.parse("priletro://notifications"));
                // This copy uses the hidden lines and serves as the public version shown where
                // private content is hidden.
                Notification hiddenNotification = new Notification.Builder(context, channel).setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Priletro").setContentText(unread + " " + NativeLanguage.translate(context, "unread updates"))
                        .setStyle(hiddenSummary).setVisibility(Notification.VISIBILITY_PUBLIC).build();
                manager.notify(0, new Notification.Builder(context, channel)
                        .setSmallIcon(R.drawable.ic_notification).setContentTitle("Priletro")
                        .setContentText(unread + " " + NativeLanguage.translate(context, "unread updates"))
                        .setStyle(summary).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(hiddenNotification)
                        .setGroup("priletro_activity").setGroupSummary(true).setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
                        .setOnlyAlertOnce(true).setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
            } else manager.cancel(0);
        } catch (Exception ignored) {
        } finally {
            // Cleared in finally, so an exception or early return never leaves polling locked.
            polling.set(false);
        }
    }

    public static void refresh(Context context) {
        // The application context is passed so the thread does not hold on to the caller's
        // context.
        Context app = context.getApplicationContext();
        new Thread(() -> poll(app)).start();
    }

    public static void suppress(Context context, String key, long id, boolean pending) {
        SharedPreferences p = context.getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE);
        // The watermark only rises: with 50 stored and id 45, 50 stays.
        SharedPreferences.Editor editor = p.edit().putLong("dismiss:" + key, Math.max(id, p.getLong("dismiss:" + key, 0)));
        // The pending marker holds the id that poll later reports as read.
        if (pending) editor.putLong("pending:" + key, id);
        editor.apply();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("priletro:" + key, 1);
    }

    public static JSONObject request(Context context, String path, String method, JSONObject body) throws IOException, JSONException {
        SharedPreferences preferences = context.getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE);
        String origin = preferences.getString("origin", ""), session = SecureSessionToken.get(context);
        if (session.isEmpty() || origin.isEmpty()) throw new IOException("No notification session");
        // Redirects are not followed, so a 3xx answer fails the status range check below.
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/api" + path).openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
        connection.setRequestMethod(method); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + session);
        try {
            if (body != null) {
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            }
            int code = connection.getResponseCode();
            // Everything is cleared only if the token is still the one this request used, so a
            // newer sign-in made during the request is kept.
            if (code == 401) { if (session.equals(SecureSessionToken.get(context))) clear(context); throw new IOException("Session unavailable"); }
            if (code < 200 || code >= 300) throw new IOException("Request failed");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The size is checked after each write, so up to one buffer past 150000 bytes may be
            // read before the request aborts.
            try (InputStream in = connection.getInputStream()) { byte[] buffer = new byte[4096]; int count; while ((count = in.read(buffer)) != -1) { output.write(buffer, 0, count); if (output.size() > 150000) throw new IOException("Response too large"); } }
            // A body that is not a JSON object throws JSONException to the caller.
            return new JSONObject(output.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    /**
     * The job runs every 15 * 60000 = 900000 ms on any network and persists across reboots;
     * reusing JOB_ID replaces any earlier schedule.
     */
    public static void schedule(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, NotificationJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60000).setPersisted(true).build());
    }

    // Static entry points that the helper classes (MultiTargetRunnable, DispatchingTask) call.
    static void runStartJob(NotificationJob job, JobParameters parameters) {
        poll(job);
        job.jobFinished(parameters, false);
    }
    static void pollNow(Context context) { poll(context); }
}
