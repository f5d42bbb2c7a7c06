/*
 * Stand-in for WebRTC's RtpReceiver (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; it hands the remote side's track to the app.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
