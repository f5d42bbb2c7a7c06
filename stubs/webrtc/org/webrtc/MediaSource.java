/*
 * Stand-in for WebRTC's MediaSource (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; a source only knows whether it was disposed.
 */
package org.webrtc;

public class MediaSource {
    boolean disposed;

    public void dispose() { disposed = true; }
}
