/*
 * Exercises chat media against the stub server: sending picked photos and files, the attachment
 * size limit, receiving a file that is kept in the activity's media store and exported through a
 * create-document result, image and video preview dialogs, and recording voice notes. Each test
 * starts with inBensChat, which has to run before attach or benSends because it registers the
 * Picked provider and fills ana, ben, anaId and benId. What Ana sent is checked by reading the
 * server's state through sentByAna. What Ana receives is posted through Ben's own NativeApi, so it
 * reaches the app the way a peer's message would.
 */
package com.priletro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import com.priletro.stub.State;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Chat attachments, media previews and voice notes; the document picker and the microphone are played as Android hands them in. */
public class ChatMediaJobsTest extends AppHarness {
    /** The documents provider the system picker returns from: it names content://chat.test.files/NAME; its bytes are registered with the resolver. */
    public static class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * No MIME type is reported for any URI.
         */
        @Override public String getType(Uri uri) { return null; }
        /**
         * Insert returns null, and delete and update report zero rows, so nothing can be written
         * through the provider's table methods.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A small real PNG (2x2). */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");

    /**
     * Set by inBensChat: the API clients of the two members, and their ids, which filter the
     * server's messages and build chat paths.
     */
    NativeApi ana, ben;
    long anaId, benId;

    /** Ana and Ben match; Ana logs in and opens Ben's chat from the Messages tab. */
    void inBensChat() throws Exception {
        // The authority has to match the chat.test.files URIs that attach and the export test
        // build.
        Robolectric.setupContentProvider(Picked.class, "chat.test.files");
        ana = member("Ana", "Female"); ben = member("Ben", "Male");
        anaId = id(ana); benId = id(ben);
        match(ana, ben);
        logIn("Ana");
        tap("Messages");
        tap("●  Ben");
        // Waits for both the peer id and the message field, so text typed afterwards goes into
        // Ben's chat and not into a screen still loading.
        until("chat with Ben", () -> activity.peerId == benId && find("Message…") != null);
    }

    /** Taps 📎 and picks the file in the document picker. */
    void attach(String name, byte[] data) {
        Uri uri = Uri.parse("content://chat.test.files/" + name);
        // The supplier builds a new ByteArrayInputStream on each call, so the app can open the URI
        // more than once and still read from the first byte.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        tap("📎");
        // The 📎 tap must have started an activity for a result, or there is no intent to read
        // here.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Hands back the same intent that was started, so the result reaches the request the app
        // made, with the picked URI as its data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    List<State.Msg> sentByAna() {
        // Filters the server's messages while holding the lock on server.state. toList copies the
        // matches into an unmodifiable list, so callers can index it after the lock is released.
        synchronized (server.state) { return server.state.messages.values().stream().filter(m -> m.from == anaId).toList(); }
    }

    /** Ben sends a message with the attachment or voice note; returns its id. */
    long benSends(JSONObject message) throws Exception {
        // put returns the same JSONObject, so client_id is added to the caller's message before it
        // is posted. Its value comes from that object's hashCode. The returned id is the server's
        // id for the new message.
        return ben.request("/experience/chat/" + anaId + "/messages", "POST", message.put("client_id", "native_" + message.hashCode())).getLong("id");
    }

    View described(String description) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText appends to the list, so it is cleared on every retry. Content
        // descriptions match when they contain the text, ignoring case.
        until(description, () -> { found.clear(); activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); return !found.isEmpty(); });
        return found.get(0);
    }

    @Test
    public void sendImageAndFileAttachments() throws Exception {
        inBensChat();
        // The text is typed before attaching, so the image goes out with the caption "Look", and
        // the composer must be empty afterwards.
        field("Message…").setText("Look");
        attach("photo.png", PNG);
        answer("Send");
        until("image sent", () -> sentByAna().size() == 1);
        assertEquals("photo.png", sentByAna().get(0).fileName);
        assertEquals("Look", sentByAna().get(0).text);
        assertArrayEquals(PNG, sentByAna().get(0).file);
        assertNotNull(described("Photo message: photo.png"));
        assertEquals("", field("Message…").getText().toString());
        // A second attachment with no typed text: a non-image is shown as a download chip, and its
        // message text becomes "Attachment: notes.pdf".
        attach("notes.pdf", "%PDF-1.4 notes".getBytes());
        answer("Send");
        until("file chip", () -> find("📎 notes.pdf · Download") != null);
        assertEquals("Attachment: notes.pdf", sentByAna().get(1).text);
    }

    @Test
    public void attachmentOverFiveMegabytesIsRefused() throws Exception {
        inBensChat();
        // 5 × 1024 × 1024 + 1 = 5,242,881 bytes, one byte over the limit. The exact 5,242,880
        // bytes sent below are accepted, so the limit includes its own size.
        attach("big.bin", new byte[5 * 1024 * 1024 + 1]);
        until("error", () -> "Maximum attachment size is 5 MB.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sentByAna().isEmpty());
        attach("fits.bin", new byte[5 * 1024 * 1024]);
        answer("Send");
        until("sent", () -> sentByAna().size() == 1);
    }

    /**
     * Standard Base64 with padding, the form the data_base64 field carries.
     */
    static String b64(byte[] data) { return Base64.getEncoder().encodeToString(data); }

    @Test
    public void receivedFileIsSavedEncryptedAndExported() throws Exception {
        inBensChat();
        byte[] pdf = "%PDF-1.4 menu".getBytes();
        // The message text is empty. The returned id is kept because the local copy is stored
        // under the key "file_" + id.
        long id = benSends(new JSONObject().put("message", "").put("attachment", new JSONObject().put("name", "menu.pdf").put("data_base64", b64(pdf))));
        tap("📎 menu.pdf · Download");
        answer("Open / save encrypted on phone");
        until("saved", () -> "Saved encrypted on this phone. Choose Export copy to open this document in another app.".equals(ShadowToast.getTextOfLatestToast()));
        // The media store is keyed by the viewer's id and "file_<message id>", and reading it back
        // returns the original bytes.
        assertArrayEquals(pdf, activity.mediaStore.get(anaId, "file_" + id));
        // Offline from here on, so the export has to come from the stored copy and not from the
        // server.
        online(false);
        tap("📎 menu.pdf · Download");
        answer("Export decrypted copy to Files");
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("menu.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://chat.test.files/exported.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The output stream is registered before the result is delivered, so whatever the app
        // writes to the target URI lands in written.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        until("exported", () -> "File saved".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(pdf, written.toByteArray());
    }

    @Test
    public void mediaNotYetDownloadedIsRefusedOffline() throws Exception {
        inBensChat();
        // The chip appears, but nothing is downloaded before the connection drops.
        benSends(new JSONObject().put("message", "").put("attachment", new JSONObject().put("name", "menu.pdf").put("data_base64", b64("%PDF".getBytes()))));
        until("chip", () -> find("📎 menu.pdf · Download") != null);
        online(false);
        tap("📎 menu.pdf · Download");
        answer("Open / save encrypted on phone");
        // With no stored copy and no connection, opening shows an error with a Retry choice.
        until("refused", () -> texts().contains("Could not load. Check your connection.|Retry|"));
    }

    @Test
    public void viewImageAndVideoInTheChat() throws Exception {
        // Every data source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare whatever the viewers give it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        inBensChat();
        long photo = benSends(new JSONObject().put("message", "").put("attachment", new JSONObject().put("name", "photo.png").put("data_base64", b64(PNG))));
        View preview = described("Photo message: photo.png");
        // mediaStore.get throws a checked exception, which a lambda cannot throw, so it is
        // rethrown as an AssertionError. The preview is clicked only once Ana has a stored copy of
        // the photo.
        until("thumbnail cached", () -> { try { return activity.mediaStore.get(anaId, "file_" + photo) != null; } catch (Exception e) { throw new AssertionError(e); } });
        preview.performClick();
        until("image viewer", () -> dialogTexts().contains("photo.png|Close|"));
        // Dismisses the image viewer so the next dialog check sees the video player.
        ShadowDialog.getLatestDialog().dismiss();
        // Only eight bytes. The player's duration comes from the media-info provider set above,
        // not from this content.
        benSends(new JSONObject().put("message", "").put("attachment", new JSONObject().put("name", "clip.mp4").put("data_base64", b64(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}))));
        described("Video message: clip.mp4").performClick();
        until("video player", () -> dialogTexts().contains("clip.mp4|Close|Play / Pause|"));
    }

    /** What the microphone recorded into the recorder's output file. */
    static final byte[] AUDIO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

    /**
     * Draft recordings are cache files whose names start with "voice-note-".
     */
    File[] voiceDrafts() { return activity.getCacheDir().listFiles((folder, name) -> name.startsWith("voice-note-")); }

    @Test
    public void recordSendAndPlayVoiceMessage() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Granted before the chat opens, so 🎙 starts recording without asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        inBensChat();
        tap("🎙");
        until("recording", () -> dialogTexts().contains("Stop & review"));
        // Writes AUDIO into the one draft file the recorder opened, so the bytes that reach the
        // server are known in advance.
        Files.write(voiceDrafts()[0].toPath(), AUDIO);
        // Advances the main looper two seconds, past the one-second minimum that the next test
        // shows is enforced.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        answer("Stop & review");
        answer("Send voice message");
        until("sent", () -> sentByAna().size() == 1);
        assertArrayEquals(AUDIO, sentByAna().get(0).audio);
        assertTrue(sentByAna().get(0).clientId.startsWith("native_voice_"));
        // The draft file is deleted once the voice message is sent.
        assertEquals(0, voiceDrafts().length);
        tap("▶ Voice message");
        until("player", () -> dialogTexts().contains("Voice message.m4a|Close|Play / Pause|"));
    }

    @Test
    public void deniedMicrophoneShortAndCancelledRecordingsSendNothing() throws Exception {
        inBensChat();
        tap("🎙");
        // Without the permission, the first 🎙 tap asks for RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers that request as the system would, with a denial.
        activity.onRequestPermissionsResult(74, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Allow microphone access to record a voice message.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("🎙");
        // Stopping at once, with no time passed, gives a recording that is too short, and nothing
        // is sent.
        answer("Stop & review");
        assertEquals("Record for at least one second.", ShadowToast.getTextOfLatestToast());
        tap("🎙");
        Files.write(voiceDrafts()[0].toPath(), AUDIO);
        // Cancelling deletes the draft, and nothing reaches the server.
        answer("Cancel recording");
        assertEquals(0, voiceDrafts().length);
        assertTrue(sentByAna().isEmpty());
    }
}
