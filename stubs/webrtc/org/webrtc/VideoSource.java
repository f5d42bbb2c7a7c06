/*
 * Stand-in for WebRTC's VideoSource (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; it only records whether a capturer is feeding it.
 */
package org.webrtc;

public class VideoSource extends MediaSource {
    volatile boolean capturing;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { capturing = success; }
        @Override public void onCapturerStopped() { capturing = false; }
    };

    public CapturerObserver getCapturerObserver() { return observer; }
}
