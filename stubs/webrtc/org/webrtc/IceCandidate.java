/*
 * Stand-in for WebRTC's IceCandidate (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; a candidate is kept as its SDP line and media section.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
