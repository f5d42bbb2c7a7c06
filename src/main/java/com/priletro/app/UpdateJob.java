/*
 * Periodically checks a server for a newer build of this app and keeps a verified copy of its APK
 * in the app cache. schedule registers a persisted periodic job, and onStartJob runs check on a
 * worker thread when the auto_download preference allows it. check fetches a small JSON manifest
 * and compares its version code with the installed one. It then either reuses the cached APK
 * through ready or downloads to a pending file, passes it through verify, and renames it over the
 * target. Calls to check are serialized on LOCK, and the origin and release JSON saved in
 * preferences tie the cached file to the server it came from.
 */
package com.priletro.app;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateJob extends JobService {
    /**
     * Job id for JobScheduler; scheduling again with the same id replaces the earlier periodic job
     * instead of adding a second one.
     */
    static final int JOB = 8013;
    /**
     * Notification id that schedule and check cancel; check cancels it when the installed version
     * is already current.
     */
    static final int NOTE = 8014;
    /**
     * Serializes check across the job thread and any other caller, so two runs never write the
     * same pending and target files at once.
     */
    static final Object LOCK = new Object();

    /**
     * Written by onStopJob and read by the worker thread; volatile makes the write visible to the
     * worker, which then skips jobFinished.
     */
    volatile boolean stopped;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Reset at each start so a stop from an earlier run does not suppress jobFinished for this
        // one.
        stopped = false;
        new Thread(new MultiTargetRunnable(this, parameters, 8), "Priletro-update").start();
        // Returning true keeps the job alive while the thread works, until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        // Returning true asks the scheduler to run the interrupted job again.
        return true;
    }

    // Clears any pending update notification and schedules the periodic check.
    public static void schedule(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTE);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The period is 30 * 60 * 1000 = 1,800,000 ms, and the job only runs when some network is
        // available.
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(30 * 60 * 1000)
                .setPersisted(true)
                .build());
    }

    // Reads the update manifest and, when it offers a newer version, downloads the APK into the cache
    // once its hash, version and signing certificates match.
    public static JSONObject check(Context context, String origin) throws PackageManager.NameNotFoundException,
            IOException, NoSuchAlgorithmException, JSONException {
        synchronized (LOCK) {
        // The origin is checked before any request, because both the manifest URL and the APK URL
        // are built from it.
        if (!NativeApi.validOrigin(origin)) throw new IOException("Invalid server");
        // connect turns redirects off, so a redirect response is not followed and fails the 200
        // check.
        HttpURLConnection c = connect(origin + "/app-update.json");
        JSONObject manifest;
        try {
            if (c.getResponseCode() != 200) throw new IOException("Update service unavailable");
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) {
                    out.write(b, 0, n);
                    // The limit is checked after each write, so at most 65,536 bytes are accepted;
                    // one more byte throws.
                    if (out.size() > 64 * 1024) throw new IOException("Manifest too large");
                }
                // Malformed JSON throws JSONException to the caller, which the job treats as a
                // reason to retry.
                manifest = new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            c.disconnect();
        }
        // getString throws when package_name is absent, so a manifest without it fails as well.
        if (!context.getPackageName().equals(manifest.getString("package_name"))) {
            throw new IOException("Package mismatch");
        }
        long current = version(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        // Example: with 41 installed, a manifest version_code of 42 continues; 41 or lower cancels
        // the notification and returns null.
        boolean updateRequired = manifest.getLong("version_code") > current;
        if (!updateRequired) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTE);
            return null;
        }
        // ready only returns a release saved for this same origin whose cached file still passes
        // verify. It is reused only when that file's hash equals the new manifest's hash.
        JSONObject cached = ready(context, origin);
        if (cached != null && cached.optString("sha256").equals(manifest.optString("sha256"))) {
            return cached;
        }
        File target = target(context);
        // The pending file sits beside the target, in the same updates directory, so the final
        // renameTo never crosses directories.
        File temp = new File(target.getPath() + ".pending.apk");
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Storage unavailable");
        HttpURLConnection download;
        try {
            download = connect(origin + "/download/priletro-direct.apk");
        } catch (Throwable t) {
            temp.delete();
            // Any pending file left from an earlier run is removed before the error propagates.
            throw t;
        }
        try {
            if (download.getResponseCode() != 200) throw new IOException("APK unavailable");
            try (InputStream in = download.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] b = new byte[32768];
                long total = 0;
                int n;
                while ((n = in.read(b)) != -1) {
                    total += n;
                    // Checked before writing, so the pending file never grows past 100 MiB
                    // (104,857,600 bytes).
                    if (total > 100L * 1024 * 1024) throw new IOException("APK too large");
                    out.write(b, 0, n);
                }
            }
            download.disconnect();
            // Only a file that passes every verify check may replace the cached APK.
            if (!verify(context, temp, manifest)) {
                throw new IOException("Update identity mismatch");
            }
            // Between this delete and the rename there is no cached APK. If the rename fails,
            // ready then returns null because the target file is missing.
            if (target.exists() && !target.delete()) throw new IOException("Cannot replace cached APK");
            if (!temp.renameTo(target)) throw new IOException("Cannot prepare APK");
            // Preferences are updated only after the file is in place, so the saved release always
            // describes the file at target.
            context.getSharedPreferences("priletro_updates", MODE_PRIVATE).edit()
                    .putString("origin", origin).putString("release", manifest.toString()).apply();
        } catch (Throwable t) {
            // A failed download or check deletes the partial file; rethrowing Throwable compiles
            // because the try body throws only the declared checked exceptions.
            temp.delete();
            throw t;
        } finally {
            download.disconnect();
        }
        temp.delete();
        // Returns the new manifest, which has the same form that ready returns for a cached
        // release.
        return manifest;
        }
    }

    /**
     * Returns the saved release only when it came from the given origin and verify accepts the
     * cached file against it. Any exception gives null. Because verify needs a version newer than
     * the installed one, a cached APK stops qualifying once that version is installed.
     */
    public static JSONObject ready(Context context, String origin) {
        try {
            SharedPreferences p = context.getSharedPreferences("priletro_updates", MODE_PRIVATE);
            if (!origin.equals(p.getString("origin", ""))) return null;
            // The default "{}" has no sha256, so verify rejects it and ready returns null.
            JSONObject m = new JSONObject(p.getString("release", "{}"));
            if (verify(context, target(context), m)) return m;
        } catch (Exception ignored) {}
        return null;
    }

    public static File target(Context context) {
        // Lives under the cache directory, which the system may clear; ready then finds no file
        // and returns null.
        return new File(context.getCacheDir(), "updates/Priletro.apk");
    }

    public static boolean verify(Context context, File apk, JSONObject manifest)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        // Cheap checks come first: the hash must be 64 lowercase hex characters, which is the same
        // form digest produces.
        if (!apk.isFile() || !manifest.optString("sha256").matches("[a-f0-9]{64}")) return false;
        if (!digest(apk).equals(manifest.getString("sha256"))) return false;
        // GET_SIGNING_CERTIFICATES is added on API 28 and above so that signingInfo is filled;
        // older releases rely on the legacy signatures field.
        int flags = PackageManager.GET_SIGNATURES
                | (Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
        PackageManager pm = context.getPackageManager();
        PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getPath(), flags);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        // The archive must parse, name this package, carry a version newer than the installed one
        // and equal to the manifest's, and have the same set of signer hashes as the installed
        // app.
        return downloaded != null
                && context.getPackageName().equals(downloaded.packageName)
                && version(downloaded) > version(installed)
                && version(downloaded) == manifest.getLong("version_code")
                && certificates(downloaded).equals(certificates(installed));
    }

    public static HttpURLConnection connect(String url) throws IOException {
        // Only configures the connection; callers open it when they call getResponseCode.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        return c;
    }

    @SuppressWarnings("deprecation")
    public static long version(PackageInfo info) {
        // On API 28 and above the long version code includes the major part; older releases only
        // have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    public static Set<String> certificates(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        Set<String> out = new HashSet<>();
        // Prefers the current signers from signingInfo when it is present, and otherwise uses the
        // legacy signatures array.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures == null || signatures.length == 0) {
            // A package with no signatures cannot be matched, so it is an error rather than an
            // empty set.
            throw new IOException("Missing signature");
        }
        for (Signature signature : signatures) {
            // Each signer is kept as Arrays.toString of its SHA-256, such as "[12, -3, …]".
            // Comparing sets ignores signer order and duplicates.
            out.add(Arrays.toString(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
        }
        return out;
    }

    public static String digest(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] b = new byte[32768];
            int n;
            while ((n = in.read(b)) != -1) digest.update(b, 0, n);
        }
        StringBuilder out = new StringBuilder();
        // Masking with 255 turns a negative byte such as -1 into "ff", so the result is always 64
        // lowercase hex characters.
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    // Static entry points that the helper classes (MultiTargetRunnable) call.
    static void runStartJob(UpdateJob job, JobParameters parameters) {
        boolean retry = false;
        try {
            SharedPreferences p = job.getSharedPreferences("priletro_updates", MODE_PRIVATE);
            // The preference defaults to true, so the check runs unless it was explicitly set
            // to false.
            if (p.getBoolean("auto_download", true)) {
                String origin = job.getSharedPreferences("native", MODE_PRIVATE).getString("origin", "https://app.example");
                check(job, origin);
            }
        } catch (Exception e) {
            // Any failure (network, manifest parsing, size limits or verification) asks the
            // scheduler to retry; a disabled preference or a completed check reports no retry.
            retry = true;
        }
        // Once onStopJob has run, the system has already ended the job, so reporting
        // completion is skipped.
        if (!job.stopped) job.jobFinished(parameters, retry);
    }
}
