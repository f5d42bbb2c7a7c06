/*
 * Stand-in for WebRTC's RtpReceiver (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media. The stand-in PeerConnection announces no remote track, so
 * it never hands out a receiver.
 */
package org.webrtc;

public class RtpReceiver {
    public MediaStreamTrack track() { return null; }
}
