/*
 * Stand-in for WebRTC's VideoSource (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; it only hands out an observer for a capturer.
 */
package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver observer = new CapturerObserver() {};

    public CapturerObserver getCapturerObserver() { return observer; }
}
