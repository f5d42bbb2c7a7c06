/*
 * Stand-in for WebRTC's CapturerObserver (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; a capturer reports only starting and stopping here.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
}
