/*
 * Stand-in for WebRTC's PeerConnectionFactory (the native library cannot load on the JVM): draws
 * and transmits nothing of WebRTC's media. It must be initialised once per process like the real
 * one, makes stand-in tracks, sources and connections, and runs every connection's work and
 * callbacks on its own signalling thread.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }
        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static void initialize(InitializationOptions options) { initialized = true; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private boolean encoder, decoder;
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { encoder = factory != null; return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { decoder = factory != null; return this; }
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory(encoder, decoder);
        }
    }

    final boolean sendsVideo, receivesVideo;
    final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "signaling_thread"); t.setDaemon(true); return t; });
    private volatile boolean disposed;
    private int tracks;

    PeerConnectionFactory(boolean sendsVideo, boolean receivesVideo) { this.sendsVideo = sendsVideo; this.receivesVideo = receivesVideo; }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        check();
        return new PeerConnection(this, configuration, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { check(); return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { check(); return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { check(); return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { check(); return new VideoTrack(id); }

    synchronized String nextTrackId(String kind) { return kind + "-remote-" + (++tracks); }

    public void dispose() {
        disposed = true;
        signaling.shutdown();
    }

    private void check() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
}
