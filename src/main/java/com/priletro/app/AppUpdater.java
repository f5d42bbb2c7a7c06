/*
 * Checks for, offers and launches installs of app updates delivered outside Google Play, driven by
 * MainActivity's resume and pause and by manual checks. A Runnable on the main looper calls
 * check(false) about every 30 minutes, while network work runs on activity.api.work and results
 * come back through runOnUiThread. The volatile busy flag allows one check at a time. Each result
 * is dropped if the activity is finishing or its origin changed after the request started. Offers
 * appear as a dialog whose Ignore button records the version, while Update now leads to the system
 * package installer.
 */
package com.priletro.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the gap between automatic checks.
     */
    private static final long CHECK_INTERVAL = 30L * 60L * 1000L;
    private static final String IGNORED_VERSION = "ignored_update_version_code";
    private static final String LAST_CHECK = "last_auto_check_at";
    private static final int PLAY_UPDATE_REQUEST = 8124;
    final MainActivity activity;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread and cleared in the worker's finally block, so it is volatile to make
     * the clear visible across threads.
     */
    volatile boolean busy;
    private boolean playPromptActive;
    private AppUpdateManager playUpdates;
    private final InstallStateUpdatedListener playInstallListener;

    private final Runnable periodic = new Runnable() {
        public void run() {
            check(false);
            scheduleNext();
        }
    };
    /**
     * Polls once a second while a check is running, then starts the manual check, so the user's
     * request is not lost.
     */
    private final Runnable manualRetry = new Runnable() {
        public void run() {
            if (busy) {
                main.postDelayed(this, 1_000);
                return;
            }
            check(true);
        }
    };

    public AppUpdater(MainActivity activity) {
        this.activity = activity;
        // Play install state updates are not handled.
        playInstallListener = (InstallState state) -> {
            throw null;
        };
        UpdateJob.schedule(activity);
    }

    public boolean usesDirectUpdates() { return true; }

    public void onResume() { check(false); scheduleNext(); }
    public void onPause() { main.removeCallbacks(periodic); }

    private void checkPlay(boolean manual) {
        if (manual) {
            toast("Google Play updates are unavailable on this device.");
        }
    }

    private void resumePlayUpdate() {}

    /**
     * Removing the callback first keeps only one periodic post pending. Example: last check at
     * minute 0 and now at minute 10 give next at minute 30, a 20-minute delay; an overdue check is
     * clamped to a 1-second delay.
     */
    private void scheduleNext() {
        main.removeCallbacks(periodic);
        SharedPreferences settings = activity.getSharedPreferences("priletro_updates", Context.MODE_PRIVATE);
        // With auto download off it still reschedules every 30 minutes, but check(false) returns
        // at once in that state.
        if (!settings.getBoolean("auto_download", true)) {
            main.postDelayed(periodic, CHECK_INTERVAL);
            return;
        }
        long now = System.currentTimeMillis();
        long last = settings.getLong(LAST_CHECK, 0L);
        long next = last == 0L ? now + CHECK_INTERVAL : last + CHECK_INTERVAL;
        main.postDelayed(periodic, Math.max(1_000L, next - now));
    }

    public void check(boolean manual) {
        SharedPreferences settings = activity.getSharedPreferences("priletro_updates", Context.MODE_PRIVATE);
        if (!manual && !settings.getBoolean("auto_download", true)) return;
        // A manual request during a running check is retried through manualRetry; an automatic one
        // is simply skipped.
        if (busy) {
            if (manual) {
                main.removeCallbacks(manualRetry);
                main.postDelayed(manualRetry, 1_000);
            }
            return;
        }
        main.removeCallbacks(manualRetry);
        busy = true;
        String expectedOrigin = activity.origin;
        long now = System.currentTimeMillis();
        long last = settings.getLong(LAST_CHECK, 0L);
        // A check is timed when manual, never done before, or at least 30 minutes after the last;
        // a check 10 minutes after the last is not. The time is stored before scheduleNext so that
        // call measures from this check.
        boolean timedCheck = manual || last == 0L || now - last >= CHECK_INTERVAL;
        if (timedCheck) settings.edit().putLong(LAST_CHECK, now).apply();
        scheduleNext();
        if (manual) {
            toast("Checking and preparing your update…");
        }
        boolean timedCheckFinal = timedCheck;
        activity.api.work.execute(() -> {
            try {
                // Manual checks call UpdateJob.check directly; automatic ones ask UpdateJob.ready
                // first and fall back to check only when nothing is ready and the check is timed.
                JSONObject result = manual ? UpdateJob.check(activity, expectedOrigin)
                        : UpdateJob.ready(activity, expectedOrigin);
                if (!manual && result == null && timedCheckFinal) {
                    result = UpdateJob.check(activity, expectedOrigin);
                }
                activity.runOnUiThread(new DeferredUpdateTask(this, expectedOrigin, manual, result));
            } catch (Exception exception) {
                if (manual) activity.runOnUiThread(new DispatchingTask(0, this));
            } finally { busy = false; }
        });
    }

    private void handleCheckResult(String expectedOrigin, boolean manual, JSONObject result) {
        if (activity.isFinishing() || !expectedOrigin.equals(activity.origin)) return;
        if (manual && result == null) {
            toast("You have the latest Priletro version.");
        } else if (result != null) {
            offer(result, manual);
        }
    }

    private void showCheckFailed() {
        toast("Could not check or download the update. Please retry.");
    }

    public void install() {
        // Without permission to install packages, the user is sent to this app's unknown-sources
        // settings and must check again afterwards.
        if (!(activity.getPackageManager().canRequestPackageInstalls())) {
            new NativeAlertDialogBuilder(activity).setTitle("Allow Priletro updates")
                    .setMessage("Enable permission on the next screen, then return and tap Check for updates.")
                    .setPositiveButton("Open Android settings", new UpdaterClickListener(this, 1))
                    .setNegativeButton("Cancel", null).show();
            return;
        }
        String expectedOrigin = activity.origin;
        activity.api.work.execute(new AppUpdaterTask(this, expectedOrigin, 1));
    }

    private void handleReadyResult(String expectedOrigin, JSONObject result) {
        if (activity.isFinishing() || !expectedOrigin.equals(activity.origin)) return;
        // When no update is ready, this falls back to a full manual check.
        if (result == null) { check(true); return; }
        offer(result, true);
    }

    public void installReady() {
        String expectedOrigin = activity.origin;
        activity.api.work.execute(new AppUpdaterTask(this, expectedOrigin, 0));
    }

    private void handleInstallReady(String expectedOrigin) {
        JSONObject result = UpdateJob.ready(activity, expectedOrigin);
        activity.runOnUiThread(new UpdaterJsonRunnable(this, expectedOrigin, result, 0));
    }

    private void openInstaller(String expectedOrigin, JSONObject result) {
        if (activity.isFinishing() || !expectedOrigin.equals(activity.origin)) return;
        // A null ready result means nothing is prepared, so the installer is not opened.
        if (result == null) {
            toast("Update needs to be downloaded again.");
            return;
        }
        try {
            // The file is exposed under the authority <package>.updates, and the read grant lets
            // the installer open it.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", UpdateJob.target(activity));
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception exception) {
            toast("Android installer unavailable. Please try again.");
        }
    }

    public void offer(JSONObject result, boolean manual) {
        if (!activity.active || activity.isFinishing()) return;
        SharedPreferences settings = activity.getSharedPreferences("priletro_updates", Context.MODE_PRIVATE);
        // The key compared with the ignored version is version_code, or version_name when that is
        // absent.
        String code = result.optString("version_code", result.optString("version_name"));
        // Manual checks show the dialog even for an ignored version; automatic ones skip it.
        if (manual || !code.equals(settings.getString(IGNORED_VERSION, ""))) {
            Dialog dialog = new NativeAlertDialogBuilder(activity)
                .setTitle("New Priletro update")
                .setMessage("Version " + result.optString("version_name") + " is ready. "
                        + "Update now, or choose Ignore to hide this version. "
                        + "You can check for it any time in Settings. "
                        + "Android will ask you to confirm installation.")
                .setPositiveButton("Update now", new UpdaterClickListener(this, 0))
                .setNegativeButton("Ignore", new PreferencesClickListener(settings, code, 0))
                .create();
                // The dialog cannot be dismissed, so the user must choose Update now or Ignore.
                dialog.setCancelable(false);
                dialog.show();
        }
    }

    public void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    // Static entry points that the helper classes (AppUpdaterTask, UpdaterJsonRunnable, UpdaterClickListener, DeferredUpdateTask, DispatchingTask, PreferencesClickListener) call.
    static void handleCheckResult(AppUpdater updater, String expectedOrigin, boolean manual, JSONObject result) { updater.handleCheckResult(expectedOrigin, manual, result); }
    static void showCheckFailed(AppUpdater updater) { updater.showCheckFailed(); }
    static void prepareReadyInstall(AppUpdater updater, String expectedOrigin) {
        MainActivity activity = updater.activity;
        JSONObject result = UpdateJob.ready(activity, expectedOrigin);
        activity.runOnUiThread(new UpdaterJsonRunnable(updater, expectedOrigin, result, 1));
    }
    static void handleInstallReady(AppUpdater updater, String expectedOrigin) { updater.handleInstallReady(expectedOrigin); }
    static void openInstaller(AppUpdater updater, String expectedOrigin, JSONObject result) { updater.openInstaller(expectedOrigin, result); }
    static void handleReadyResult(AppUpdater updater, String expectedOrigin, JSONObject result) { updater.handleReadyResult(expectedOrigin, result); }
    static void confirmInstall(AppUpdater updater, DialogInterface dialog, int which) { updater.install(); }
    static void openUnknownSourcesSettings(AppUpdater updater, DialogInterface dialog, int which) {
        MainActivity activity = updater.activity;
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }
    static void ignoreVersion(SharedPreferences settings, String code, DialogInterface dialog, int which) { settings.edit().putString(IGNORED_VERSION, code).apply(); }
}
