/*
 * Stand-in for WebRTC's SdpObserver (the native library cannot load on the JVM): draws and
 * transmits nothing of WebRTC's media; the stand-in PeerConnection reports its SDP steps here.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
