/*
 * Stand-in for WebRTC's MediaStreamTrack (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; a track only keeps its id, kind, enabled flag and whether
 * it was disposed.
 */
package org.webrtc;

public class MediaStreamTrack {
    private final String id, kind;
    private boolean enabled = true, disposed;

    MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }

    public String id() { return id; }
    public String kind() { return kind; }
    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        enabled = enable;
        return true;
    }

    public void dispose() { disposed = true; }
}
