/*
 * Records, reviews and sends voice messages for the open chat, and plays received ones. record
 * checks for an active call and microphone permission, deferring to permissionResult when a
 * request is needed. start writes AAC audio to a temp cache file under a dialog with a running
 * timer. finish stops recording, reads the file into memory, deletes it and shows a review dialog
 * whose Send calls sendAudio. close is the single teardown for the shared recorder, draft, dialog,
 * timer and pending flag.
 */
package com.priletro.app;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

final class NativeVoiceNotes {
    final MainActivity activity;
    MediaRecorder recorder;
    File draft;
    long peer, started;
    boolean pending;
    Dialog dialog;
    Handler ui = new Handler(Looper.getMainLooper());
    Runnable tick;

    /**
     * Drafts are named voice-note-*, so any found here were never sent.
     */
    public NativeVoiceNotes(MainActivity activity) { this.activity = activity; // Remove private files from an interrupted recording.
        File[] orphans = activity.getCacheDir().listFiles(new VoiceNoteFileFilter());
        if (orphans != null) for (File old : orphans) old.delete(); }

    /**
     * Ignored while a permission request is pending, so the flag survives until permissionResult
     * consumes it.
     */
    public void cancel() { if (!pending) close(); }

    public void close() {
        pending = false;
        if (tick != null) { ui.removeCallbacks(tick); tick = null; }
        // stop throws when no audio was captured; ignoring it lets release still run.
        if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} recorder.release(); recorder = null; }
        if (dialog != null) { Dialog current = dialog; dialog = null; current.dismiss(); }
        if (draft != null) { draft.delete(); draft = null; }
    }

    public void finish() {
        // Measured before stopping, from when recorder.start returned.
        if (recorder == null) return; long duration = SystemClock.elapsedRealtime() - started;
        try { recorder.stop(); } catch (Exception e) { close(); activity.toast("Recording was too short. Please try again."); return; }
        recorder.release(); recorder = null; if (tick != null) ui.removeCallbacks(tick); if (dialog != null) { dialog.dismiss(); dialog = null; }
        // Example: 500 ms is rejected; 1900 ms passes and shows as "1 sec" through integer
        // division.
        if (duration < 700 || draft == null || draft.length() == 0) { close(); activity.toast("Record for at least one second."); return; }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(); try (InputStream input = new FileInputStream(draft)) { byte[] chunk = new byte[8192]; for (int read; (read = input.read(chunk)) != -1;) buffer.write(chunk, 0, read); }
            // Only the byte array survives into the review dialog; the file is gone.
            byte[] audio = buffer.toByteArray(); draft.delete(); draft = null;
            LinearLayout box = activity.column(); box.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
            box.addView(activity.text("Voice message · " + duration / 1000 + " sec", 18, activity.ink));
            box.addView(activity.button("▶ Listen", new MultiTargetRunnable(this, audio, 5)));
            View send = activity.primary("Send voice message", () -> {});
            // The peer is captured now, so sendAudio can discard the audio if the user switched
            // chats before tapping Send.
            box.addView(send); final long target = peer; send.setOnClickListener(o -> sendAudio(target, audio));
            box.addView(activity.button("Discard", this::close));
            // From here dialog is the review dialog, so Discard, back-cancel and close all dismiss
            // it.
            dialog = new Dialog(activity); dialog.setContentView(box); dialog.setOnCancelListener(c -> close()); dialog.show();
        } catch (Exception e) { close(); activity.toast("Could not prepare the voice message."); }
    }

    private void sendAudio(long target, byte[] audio) {
        if (activity.peerId != target) { close(); return; }
        String media = "data:audio/mp4;base64," + android.util.Base64.encodeToString(audio, android.util.Base64.NO_WRAP);
        // close first dismisses the review dialog; the random client_id gives each send its own
        // id. The chat resyncs only if the same peer is still open.
        close(); activity.async(() -> activity.api.request("/experience/chat/" + target + "/messages", "POST", MainActivity.obj("message", "", "audio", media, "client_id", "native_voice_" + UUID.randomUUID())), new NativeVoiceNotesCallback(this, target));
    }

    public void permissionResult(int[] results) {
        // A result counts only for a request made by record, and recording starts only if access
        // was granted and the same chat is still open.
        boolean wasPending = pending; pending = false;
        if (wasPending && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && peer == activity.peerId) start(); else if (wasPending) activity.toast("Allow microphone access to record a voice message.");
    }
    /**
     * Bytes are base64-wrapped in JSON to pass through activity.load, then decoded and opened.
     */
    public void play(long id) { activity.load(new NativeVoiceNotesCallback(this, id), new JsonDoneCallback(2, this)); }

    public void record() {
        if (activity.peerId <= 0) return; if (activity.calls.call != null) { activity.toast("Finish the call before recording a voice message."); return; }
        // The peer is remembered so permissionResult can check the chat is unchanged.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { peer = activity.peerId; pending = true; activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 74); return; }
        start();
    }
    public void start() {
        // close first drops any earlier recorder, dialog or draft.
        close(); peer = activity.peerId; if (peer <= 0) return;
        try {
            draft = File.createTempFile("voice-note-", ".m4a", activity.getCacheDir());
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(activity) : new MediaRecorder();
            // 120000 ms is the two minutes shown in the dialog and 4L << 20 is 4,194,304 bytes;
            // reaching either calls finish.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioSamplingRate(44100); recorder.setAudioEncodingBitRate(64000); recorder.setMaxDuration(120000); recorder.setMaxFileSize(4L << 20);
            recorder.setOutputFile(draft.getAbsolutePath()); recorder.setOnInfoListener((media, event, extra) -> { if (event == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || event == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) finish(); }); recorder.prepare(); recorder.start(); started = SystemClock.elapsedRealtime();
            LinearLayout box = activity.column(); box.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20)); TextView time = activity.text("Recording 0:00", 20, activity.ink); box.addView(time);
            box.addView(activity.text("Maximum 2 minutes. Your microphone is active.", 13, activity.muted)); box.addView(activity.button("Stop & review", this::finish)); box.addView(activity.button("Cancel recording", this::close));
            dialog = new Dialog(activity); dialog.setContentView(box); dialog.setOnCancelListener(c -> close()); dialog.show();
            // Repeats every 500 ms until recorder is null. Example: 75 s shows "Recording 1:15".
            tick = new Runnable() { @Override public void run() { if (recorder == null) return; long sec = (SystemClock.elapsedRealtime() - started) / 1000; time.setText(String.format(Locale.getDefault(), "Recording %d:%02d", sec / 60, sec % 60)); ui.postDelayed(this, 500); } }; ui.post(tick);
        } catch (Exception e) { close(); activity.toast("Could not start the microphone. Please try again."); }
    }

    // Static entry points that the helper classes (NativeVoiceNotesCallback, NativeVoiceNotesCancelListener, VoiceNoteFileFilter, ActionClickListener2, JsonDoneCallback, MultiTargetRunnable, StaticActionRunnable) call.
    static org.json.JSONObject loadOfflineAudio(NativeVoiceNotes notes, long id) throws java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException { return MainActivity.obj("audio", Base64.encodeToString(notes.activity.offlineBytes("/experience/messages/" + id + "/audio", "voice_" + id), Base64.NO_WRAP)); }
    static void saveAudioFromJson(NativeVoiceNotes notes, org.json.JSONObject data) throws org.json.JSONException { SavedMedia.open(notes.activity, Base64.decode(data.getString("audio"), Base64.NO_WRAP), "Voice message.m4a"); }
    static void refreshChat(NativeVoiceNotes notes, long target, org.json.JSONObject result) { if (notes.activity.peerId == target) notes.activity.syncChat(true); }
    static void saveVoiceAudio(NativeVoiceNotes notes, byte[] audio) { SavedMedia.open(notes.activity, audio, "Voice message.m4a"); }
    static void sendVoiceNote(NativeVoiceNotes notes, long target, byte[] audio, View view) { notes.sendAudio(target, audio); }
    static void onStartDialogCancel(NativeVoiceNotes notes, android.content.DialogInterface dialog) { notes.close(); }
    static void onDialogDismissed(NativeVoiceNotes notes, android.content.DialogInterface dialog) { notes.close(); }
    static void doNothing() {}
    static boolean isVoiceDraft(File folder, String name) { return name.startsWith("voice-note-"); }
}
