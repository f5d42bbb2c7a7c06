/*
 * Stand-in for WebRTC's MediaStreamTrack (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; a track only keeps its enabled flag.
 */
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {}
}
