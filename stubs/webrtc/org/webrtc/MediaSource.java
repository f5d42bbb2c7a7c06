/*
 * Stand-in for WebRTC's MediaSource (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media and holds nothing to release.
 */
package org.webrtc;

public class MediaSource {
    public void dispose() {}
}
