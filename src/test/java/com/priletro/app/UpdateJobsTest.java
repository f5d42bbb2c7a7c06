/*
 * Robolectric tests for updates outside the store, covering the background UpdateJob and the
 * update offer the app shows. The offer helper puts an APK, its build number and its name into the
 * stub server's shared state. It also tells the shadow package manager which archive info to
 * report for the download target and for its ".pending.apk" sibling. runJob starts the job through
 * the shadow job service and waits until it reports finished. The app-side tests launch the
 * activity, answer the dialog, and then check the started intents, toasts or stored preferences.
 */
package com.priletro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

/** Updates outside the store: the background job, and the offer and install in the app. */
public class UpdateJobsTest extends AppHarness {
    private static final byte[] APK = "Priletro 1.1, build 2".getBytes();
    private final Context context = RuntimeEnvironment.getApplication();
    private final File target = UpdateJob.target(context);

    /**
     * The server offers build 2 of this app. Robolectric cannot parse an APK, so the package
     * manager is told what it would read from the downloaded file: this app, build 2, signed by
     * the given key (the installed build 1 is signed by key 0101).
     */
    private void offer(String signer) {
        // The three update fields are set under the state's monitor, so any code that reads them
        // under the same lock sees them change together.
        synchronized (server.state) { server.state.apk = APK; server.state.apkVersion = 2; server.state.apkName = "1.1"; }
        // The installed build is signed by 0101, so offer("0101") stands for a matching key and
        // offer("0202") for a foreign one.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{new Signature("0101")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.setLongVersionCode(2);
        archive.signatures = new Signature[]{new Signature(signer)};
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(target.getPath(), archive);
        // The same archive info is registered for both paths, so it gives the same answer
        // whichever of the two files is examined.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(target.getPath() + ".pending.apk", archive);
    }

    @Before
    public void allowInstalls() { shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true); }

    /** The job scheduler starts the job; returns once the job reports it finished. */
    private ShadowJobService runJob() {
        UpdateJob job = Robolectric.setupService(UpdateJob.class);
        // A true result from onStartJob means the job keeps running after it returns, so the
        // helper polls the shadow until the job reports finished.
        assertTrue(job.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        ShadowJobService shadow = Shadow.extract(job);
        until("job finished", shadow::getIsJobFinished);
        return shadow;
    }

    /** The last screen the app started to view a file (the installer), skipping its permission requests. */
    private Intent installer() {
        Intent found = null;
        // Each getNextStartedActivity call removes an intent from the queue, so this drains every
        // started screen and keeps the last ACTION_VIEW one. A second call returns null unless new
        // screens were started.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
            if (Intent.ACTION_VIEW.equals(i.getAction())) found = i;
        return found;
    }

    @Test
    public void jobDownloadsAndVerifiesTheNewerApk() throws Exception {
        offer("0101");
        // A successful run asks for no reschedule and leaves only the final file, with no pending
        // copy.
        assertFalse(runJob().getIsRescheduleNeeded());
        assertArrayEquals(APK, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".pending.apk").exists());
        assertEquals(2, UpdateJob.ready(context, server.origin()).getLong("version_code"));
    }

    @Test
    public void apkSignedByAnotherKeyIsRefusedAndRetried() {
        offer("0202");
        // A signer mismatch asks for a retry and leaves neither the final file nor the pending
        // file.
        assertTrue(runJob().getIsRescheduleNeeded());
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".pending.apk").exists());
    }

    @Test
    public void appOffersTheUpdateAndUpdateNowOpensTheInstaller() {
        offer("0101");
        launch();
        answer("Update now");
        Intent[] opened = new Intent[1];
        // The found intent is cached in opened[0] because installer() consumes the queue, and a
        // later poll would return null.
        until("installer", () -> opened[0] != null || (opened[0] = installer()) != null);
        // The installer gets a content URI, not a file path, and the read-grant flag is what lets
        // it open that URI.
        assertEquals(Uri.parse("content://com.priletro.app.updates/updates/Priletro.apk"), opened[0].getData());
        assertEquals("application/vnd.android.package-archive", opened[0].getType());
        assertTrue((opened[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void ignoreRecordsTheVersionAndTheNextStartDoesNotOfferIt() {
        offer("0101");
        launch();
        answer("Ignore");
        // The ignored build is stored as the string "2". The empty default makes the assertion
        // fail when nothing was recorded.
        assertEquals("2", context.getSharedPreferences("priletro_updates", Context.MODE_PRIVATE).getString("ignored_update_version_code", ""));
        restart();
        // The test waits for the check made at start-up to finish before it settles and inspects
        // the dialogs, so a late offer cannot slip in after the assertion.
        until("the start's check", () -> !activity.updater.busy);
        settle();
        assertFalse(dialogTexts().contains("New Priletro update"));
    }

    @Test
    public void apkAlteredAfterVerificationIsNotInstalled() throws Exception {
        offer("0101");
        launch();
        until("offer", () -> dialogTexts().contains("New Priletro update"));
        // One byte is appended after the offer is shown, so the file on disk no longer matches
        // what was verified earlier.
        Files.write(target.toPath(), new byte[]{0}, StandardOpenOption.APPEND);
        answer("Update now");
        until("refusal", () -> "Update needs to be downloaded again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(installer());
    }

    @Test
    public void manualCheckWithoutNewerBuildSaysLatest() throws Exception {
        // offer is never called here, so no archive info is registered, and the test expects the
        // up-to-date toast with no file at target.
        member("Ana", "Female");
        logIn("Ana");
        tap("Profile");
        tap("Settings");
        tap("Check for updates");
        until("answer", () -> "You have the latest Priletro version.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(target.exists());
    }
}
