/*
 * Streams a call's audio over a WebSocket relay as 16 kHz mono 16-bit PCM. The constructor only
 * builds the socket. start() opens the microphone and the track, then connects, starts the ping
 * timer and launches one microphone thread and one speaker thread. Audio moves in both directions
 * only after the server answers with a "ready" text. Incoming binary frames pass through the
 * bounded playback queue to the speaker thread. close() sets the shared closed flag, which ends
 * both loops, stops the ping and silences listener callbacks.
 */
package com.priletro.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

final class NativeAudioRelay {
    /**
     * Both callbacks run on the main thread, either through runOnUiThread or through the
     * main-looper timer.
     */
    public interface Listener { void ready(); void failed(String message); }

    final MainActivity activity;
    final Listener listener;
    final WebSocketClient socket;
    /**
     * Holds at most 12 frames, and each accepted frame is at most 8192 bytes, which is 256 ms at
     * 32000 bytes per second. A full queue is therefore about 3 s of audio.
     */
    final BlockingQueue<byte[]> playback = new ArrayBlockingQueue<>(12);
    /**
     * These flags are volatile because the socket thread, both audio threads and the main thread
     * all read them.
     */
    volatile boolean closed = false;
    volatile boolean ready = false;
    volatile boolean muted = false;
    volatile boolean speakerEnabled = false;
    /**
     * The microphone thread updates only the sent counters and the socket callbacks update only
     * the received ones.
     */
    volatile long sentFrames = 0, receivedFrames = 0, sentBytes = 0, receivedBytes = 0;
    AudioRecord recorder;
    AudioTrack player;
    AcousticEchoCanceler echo;
    final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper and reschedules itself every 5 s until closed is set; close() also
     * removes any pending run.
     */
    final Runnable ping = new Runnable() { @Override public void run() {
        if (closed) return;
        if (socket.isOpen()) socket.send("ping");
        timer.postDelayed(this, 5000);
    }};

    public NativeAudioRelay(MainActivity activity, long peer, String call, Listener listener) throws URISyntaxException {
        this.activity = activity;
        this.listener = listener;
        String token = activity.api.token;
        // An https origin becomes wss and an http origin becomes ws, with the relay path appended.
        URI uri = new URI(activity.origin.replaceFirst("^http", "ws") + "/api/calls/audio-relay");
        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", activity.origin);
        socket = new WebSocketClient(uri, headers) {
            // The first message after the handshake carries the token, the peer and the call id;
            // the server must answer "ready" before any audio flows.
            @Override public void onOpen(ServerHandshake s) { send(MainActivity.obj("token", token, "peer", peer, "call_id", call).toString()); }
            @Override public void onMessage(String text) {
                if (closed || text.equals("pong")) return;
                // Text that is not JSON, or whose type is anything other than "ready", is ignored.
                try { if (new JSONObject(text).optString("type").equals("ready")) { ready = true; activity.runOnUiThread(() -> listener.ready()); } } catch (Exception ignored) {}
            }
            @Override public void onMessage(ByteBuffer bytes) {
                // Drops frames that arrive before ready, empty frames, frames over 8192 bytes and
                // odd-length frames, because an odd length would split a 16-bit sample.
                if (closed || !ready || bytes.remaining() == 0 || bytes.remaining() > 8192 || bytes.remaining() % 2 != 0) return;
                byte[] frame = new byte[bytes.remaining()]; bytes.get(frame);
                // Drop the oldest frame when playback falls behind.
                if (!playback.offer(frame)) { playback.poll(); playback.offer(frame); }
                receivedFrames++; receivedBytes += frame.length;
            }
            // Because closed is checked, the close triggered by close() itself is never reported
            // as a failure.
            @Override public void onClose(int code, String reason, boolean remote) { if (!closed) activity.runOnUiThread(() -> listener.failed("Audio connection ended.")); }
            @Override public void onError(Exception e) { if (!closed) activity.runOnUiThread(() -> listener.failed("Audio relay could not connect. Please try again.")); }
            // Enables hostname verification for secure connections.
            @Override public void onSetSSLParameters(SSLParameters parameters) { super.onSetSSLParameters(parameters); parameters.setEndpointIdentificationAlgorithm("HTTPS"); }
        };
    }

    public void start() {
        // Fails before anything is allocated, so no recorder, track or socket exists yet.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Microphone permission is required");
        // At least 4096 bytes, which is 2048 samples or 128 ms at 16 kHz.
        int inBuffer = Math.max(4096, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, inBuffer);
        // Throws before the echo canceler, the track and the socket are touched.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("Microphone unavailable");
        // create may return null even when the canceler is reported available, hence the null
        // check.
        if (AcousticEchoCanceler.isAvailable()) { echo = AcousticEchoCanceler.create(recorder.getAudioSessionId()); if (echo != null) echo.setEnabled(true); }
        // At least 8192 bytes, or 256 ms of output.
        int outBuffer = Math.max(8192, AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        player = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(outBuffer).build();
        // Must come after the player is built, because applyOutputRoute returns at once while
        // player is null.
        applyOutputRoute();
        recorder.startRecording(); player.play();
        // connect() returns before the handshake completes; audio waits for ready.
        socket.connect(); timer.post(ping);
        new Thread(this::runMicrophoneLoop, "Priletro-microphone").start();
        new Thread(this::runSpeakerLoop, "Priletro-speaker").start();
    }

    void runMicrophoneLoop() {
        // 1024 samples is 64 ms at 16 kHz, so each full frame sent is 2048 bytes.
        short[] buffer = new short[1024];
        try {
            while (!closed) {
                int read = recorder.read(buffer, 0, buffer.length);
                // A negative count is an error code; throwing routes it to the catch, which
                // reports the stop.
                if (read < 0) throw new IllegalStateException("Microphone read failed");
                // Sleeping avoids a busy spin when the recorder returns nothing.
                if (read == 0) { Thread.sleep(10); continue; }
                // Audio read before ready, while the socket is closed, or while earlier data is
                // still unsent is discarded rather than queued, so outgoing latency cannot pile
                // up.
                if (!ready || !socket.isOpen() || socket.hasBufferedData()) continue;
                // Muted microphones keep sending silence.
                ByteBuffer out = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
                // Samples are written little-endian; muting sends zeros so frames keep their
                // normal size and pace.
                for (int index = 0; index < read; index++) out.putShort(muted ? 0 : buffer[index]);
                socket.send(out.array());
                sentFrames++; sentBytes += out.capacity();
            }
        } catch (Exception ignored) {
            // Any exception, including interruption, ends the loop; the failure is posted to the
            // main thread unless close() caused it.
            if (!closed) timer.post(this::notifyMicrophoneStopped);
        }
    }

    void notifyMicrophoneStopped() {
        listener.failed("Microphone stopped. Please call again.");
    }

    void runSpeakerLoop() {
        try {
            while (!closed) {
                // The 500 ms timeout lets the loop notice closed within half a second even when no
                // frames arrive.
                byte[] frame = playback.poll(500, TimeUnit.MILLISECONDS);
                // In stream mode this write blocks until the track accepts the data, which paces
                // the loop; exceptions, such as after release, end the thread silently.
                if (frame != null) player.write(frame, 0, frame.length);
            }
        } catch (Exception ignored) {}
    }

    public void setSpeaker(boolean enabled) {
        // Calling this before start() only stores the flag, which start() then applies.
        speakerEnabled = enabled;
        applyOutputRoute();
    }

    // Speaker mode picks the built-in speaker; otherwise Bluetooth first, then a wired or USB headset or the earpiece.
    public void applyOutputRoute() {
        if (player == null) return;
        try {
            AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (manager == null) return;
            AudioDeviceInfo selected = null;
            // A speaker match or a Bluetooth SCO or BLE match breaks out at once. Among wired, USB
            // and earpiece, the first one listed is kept, because of the selected == null test.
            // For example, with the list earpiece, wired headset, SCO, the earpiece is kept until
            // SCO replaces it.
            for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                if ((speakerEnabled && type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                        || (!speakerEnabled && (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET))) {
                    selected = device;
                    break;
                }
                if (!speakerEnabled && selected == null
                        && (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_USB_HEADSET
                        || type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
                    selected = device;
                }
            }
            // With no match the track keeps its current routing.
            if (selected != null) player.setPreferredDevice(selected);
        } catch (SecurityException | IllegalStateException ignored) {}
    }

    public void close() {
        // Repeat calls do nothing. closed is set first so the threads and socket callbacks stop,
        // and clearing ready stops any further sends.
        if (closed) return; closed = true; ready = false; timer.removeCallbacks(ping);
        socket.close();
        // stop() can throw if recording never began; release runs either way.
        if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} recorder.release(); }
        if (echo != null) echo.release();
        // pause and flush drop any audio still buffered in the track before it is released.
        if (player != null) { try { player.pause(); player.flush(); } catch (Exception ignored) {} player.release(); }
        playback.clear();
    }
}
